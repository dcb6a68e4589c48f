package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTGridExportParameters;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;

import jxl.format.Format;
import jxl.write.NumberFormats;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRRenderable;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRExporterGridCell;
import net.sf.jasperreports.engine.export.data.DateTextValue;
import net.sf.jasperreports.engine.export.data.NumberTextValue;
import net.sf.jasperreports.engine.export.data.TextValue;

/**
 * JasperReport exporter to XLS output with some modifications. If JRPrintText
 * with numeric value and text ending with '%' is exported then an Excel percent
 * pattern (integer or float) is used for the cell.  If numeric value
 * does not have the decimal part and pattern has a decimal point
 * it is exported without decimal part and decimal point.
 * It always converts DateTextValue format string M{4}M* to the excel date pattern MMMM.
 *
 */

class RPTXlsExporter extends JExcelApiExporter {
    private final IRPTGridExportParameters gridExportParameters;
	private static final String PERCENT_SIGN = "%";
	private static final char DECIMAL_POINT = '.';
	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
	
	public RPTXlsExporter(IRPTGridExportParameters gridExportParameters) {
	    super();
	    this.gridExportParameters = gridExportParameters;
	}
	
	// escapes the text before the standard export
	public void exportText(JRPrintText textElement, JRExporterGridCell gridCell, int offsetX, int offsetY) throws JRException {
	    // the text of textElement is changed in place
       textElement.setText(RPTGridPageReformatter.escapeString(textElement.getFullText())); 
       // Escaping must happen before the superclass call, because the superclass writes the text
       // it reads from the element.
       super.exportText( textElement, gridCell, offsetX, offsetY);
	}
	
	protected void exportReportToStream(OutputStream stream) throws JRException {
		//jasperPrintList filled in setInput method
		List jasperPrintList = this.jasperPrintList;
		// Reformatting is skipped when there is no print to export, so an empty or null list goes
		// straight to the standard export.
		if(jasperPrintList != null && jasperPrintList.size() > 0){
		    // Pages are reformatted before the superclass export starts, so the grid is built from
		    // the reformatted pages.
		    RPTGridPageReformatter.reformatJasperPrint(gridExportParameters, (JasperPrint[]) jasperPrintList.toArray(new JasperPrint[0]));
		}
		super.exportReportToStream(stream);
	}
	
	/**
	 * Creates NumberTextValue and valudates pattern. 
	 * 1. If text value ends with "%" and value multiplied by 100 does not have decimal part
	 * then the value is exported as percent (integer)
	 * 2. If text value ends with "%" then the pattern is exported as percent (float)
	 * 3. If pattern contains a decimal point (not at its start) and 
	 * numeric value doesn't contain decimal part
	 * then the decimal point and all text after it are excluded from the pattern
	 * @return correct NumberTextValue
	 */
	protected TextValue getNumberCellValue(JRPrintText textElement, String formatPattern) throws ParseException, ClassNotFoundException {
		TextValue  textValue = super.getNumberCellValue(textElement, formatPattern);
		if(textValue instanceof NumberTextValue && ((NumberTextValue) textValue).getPattern() != null){
			NumberTextValue numberTextValue = (NumberTextValue) textValue;
			String pattern = numberTextValue.getPattern();
			if(numberTextValue.getValue() != null){
				// The number goes through double before BigDecimal, so the comparisons below use
				// the double value of the number.
				BigDecimal bigDecimalValue = BigDecimal.valueOf(numberTextValue.getValue().doubleValue());
				//if a text ends with % and the percent value is an integer
				if(textValue.getText().trim().endsWith(PERCENT_SIGN)){
					// Compares value*100 with its floor, so the percent is whole when no fraction
					// remains; for 0.25 the product 25 equals its floor and the integer percent
					// pattern is used, while 0.255 gives 25.5 and the float pattern is used.
					if(bigDecimalValue.multiply(HUNDRED).compareTo(BigDecimal.valueOf(Math.floor(bigDecimalValue.multiply(HUNDRED).doubleValue()))) == 0 ){
						pattern = (((Format) NumberFormats.PERCENT_INTEGER).getFormatString());
					}else{
						//if a text ends with % but the percent value is not an integer
						pattern = ((Format) NumberFormats.PERCENT_FLOAT).getFormatString();	
					}
				}else{
					//if there is no % in text and numeric value does not have fractional part set up Excel pattern for number without fractional part
					if(bigDecimalValue.compareTo(BigDecimal.valueOf(Math.ceil(bigDecimalValue.doubleValue()))) == 0){
						int indexOfPoint = pattern.indexOf(DECIMAL_POINT);
						// A point at index 0 is left alone, because cutting there would leave an
						// empty pattern; a pattern with no point gives -1 and is also kept.
						if (indexOfPoint > 0){
							pattern = pattern.substring(0, indexOfPoint);
						}
					}
				}
			}
			// A new value is created only when the pattern changed, so otherwise the instance from
			// the superclass is returned unchanged.
			if(!((NumberTextValue) textValue).getPattern().equals(pattern)){
				textValue = new  NumberTextValue(((NumberTextValue) textValue).getText(), ((NumberTextValue) textValue).getValue(),pattern);
			}	
		}
		return textValue;
	}

	/**
	 * Replaces M{4}M* in the date pattern of the text element with the excel date pattern MMMM.
	 */
	
	protected TextValue getDateCellValue(JRPrintText textElement, String formatPattern) throws ParseException {
		TextValue  textValue = super.getDateCellValue(textElement, formatPattern);
		if(textValue instanceof DateTextValue){
             String textValuePattern = textElement.getPattern();
             if(textValuePattern != null){
            	 // Four or more M letters collapse to exactly MMMM, so "MMMMM" and "MMMM" both
            	 // become the full month name pattern.
            	 String excelPattern = textValuePattern.replaceAll("M{4}M*", "MMMM");
                 if(!excelPattern.equals(textValuePattern)){
                	 // The pattern is read from the text element, not from formatPattern, and only
                	 // a changed pattern produces a new DateTextValue.
                	 textValue = new DateTextValue(formatPattern, ((DateTextValue) textValue).getValue(), excelPattern);
                 }
             }
			
		}
		return textValue;
	}
	
	/**
	 * Replaces the image renderer with RPTXlsImageRenderer.
	 * 
	 */
	@Override
	protected void exportImage(JRPrintImage image, JRExporterGridCell gridCell,
			int colIndex, int rowIndex, int emptyCellColSpan)
			throws JRException {
		// the renderer of the image is changed in place
		if(image.getRenderer() != null){
			// Wrapping is skipped for an image without a renderer, which is then exported as the
			// superclass handles it.
			image.setRenderer(new RPTXlsImageRenderer(image.getRenderer()));
		}
		super.exportImage(image, gridCell, colIndex, rowIndex, emptyCellColSpan);
	}
	
	/**
	 * Extension of JRImageRenderer that scales the image to the target rectangle before drawing it
	 */
	private static class RPTXlsImageRenderer extends JRImageRenderer {

		private static final long serialVersionUID = 1L;
		// below this scale factor the image is resized with getScaledInstance instead of an affine transform
		private static final double SCALE_THRESHOLD = 0.6;

		protected RPTXlsImageRenderer(JRRenderable renderer) throws JRException {
			// The wrapper keeps only the image data of the original renderer.
			super(renderer.getImageData());
		}

		@Override
		public void render(Graphics2D g, Rectangle2D r) throws JRException {
			Image img = getImage();
			// Scaling runs only when the image size differs from the target rectangle in whole
			// pixels, so an exact fit is drawn as is.
			if(img.getWidth(null) != (int)r.getWidth() || img.getHeight(null) != (int)r.getHeight()){
				img = scaleImage(img, r.getWidth(), r.getHeight());
			}
			g.drawImage(img, (int)r.getX(), (int)r.getY(),(int)r.getWidth(), (int)r.getHeight(), null);
		}

		private Image scaleImage(Image sourceImage, double width, double height) {
			double widthFactor = width / sourceImage.getWidth(null);
			double heightFactor = height / sourceImage.getHeight(null);
			// The smaller factor decides the method, so a 1000x500 image into 300x400 gives
			// min(0.3, 0.8)=0.3, below the threshold, and is resized smoothly.
			double scaleFactor = Math.min(widthFactor, heightFactor);
			Image result;
			if(scaleFactor < SCALE_THRESHOLD){
				result = resizeImage(sourceImage, (int) width,(int) height);
			}else{
				// Width and height are scaled by separate factors, so the aspect ratio follows the
				// target rectangle.
				result = scaleByFactor(sourceImage, widthFactor, heightFactor);
			}
			return result;
		}

		private Image scaleByFactor(Image source, double scaleX, double scaleY) {
			// Copying into an RGB image is needed because AffineTransformOp works on
			// BufferedImage; any transparency is dropped.
			BufferedImage sourceImage = new BufferedImage(source.getWidth(null),source.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics2D sourceGraphics = sourceImage.createGraphics();
			sourceGraphics.drawImage(source, 0, 0, null);
			sourceGraphics.dispose();
			AffineTransform transform = AffineTransform.getScaleInstance(scaleX, scaleY);
			AffineTransformOp scaleOp = new AffineTransformOp(transform,AffineTransformOp.TYPE_BICUBIC);
			BufferedImage outputImage = scaleOp.createCompatibleDestImage(sourceImage, sourceImage.getColorModel());
			scaleOp.filter(sourceImage, outputImage);
			return outputImage;
		}

		private Image resizeImage(Image source, int width, int height) {
			BufferedImage outputImage = new BufferedImage(source.getWidth(null),source.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics2D sourceGraphics = outputImage.createGraphics();
			sourceGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			sourceGraphics.drawImage(source, 0, 0, null);
			sourceGraphics.dispose();
			// The result is scaled to exactly width x height; the copy above keeps the source
			// size.
			return outputImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		}
	}

}
