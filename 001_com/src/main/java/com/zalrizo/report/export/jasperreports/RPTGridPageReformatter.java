/*
 * Lays the elements of filled JasperReports pages out on a regular grid whose cell width and
 * height come from the export parameters. For each page, partitionElementsForMerge prunes and
 * deduplicates the page's element list and finds horizontally chained text runs and the cells
 * spanning them. snapRowsToGrid then moves elements onto rows spaced in cell heights, and a second
 * partition pass over the moved elements feeds alignColumnsToGrid, which places and widens them on
 * cell-width columns. Elements are changed in place, so each step works on the coordinates the
 * previous one left. The tallest resulting page becomes the print's page height.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTGridExportParameters;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.awt.Image;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRTemplatePrintImage;
import net.sf.jasperreports.engine.fill.JRTemplatePrintLine;
import net.sf.jasperreports.engine.fill.JRTemplatePrintRectangle;
import net.sf.jasperreports.engine.util.JRImageLoader;

final class RPTGridPageReformatter {
	/**
	 * Unicode replacement character U+FFFD, removed from exported text by escapeString.
	 */
	private final static char replacementChar = (char) 0xFFFD;
	private final static String emptyString = "";
	private final static char tabChar = (char) 0x09;
	private final static char spaceChar = (char) 0x20;

	/**
	 * Vertical distance within which elements are treated as belonging to the same row.
	 */
	private final static int rowSnapTolerance = 5;

	private RPTGridPageReformatter() {
		/* should not implement */}

	/**
	 * Returns null or an empty string unchanged; otherwise every U+FFFD character is removed and
	 * every tab becomes a single space, so "a<tab>b" yields "a b".
	 */
	public static String escapeString(String stringToEscape) {

		/* drop replacement characters and turn tabs into spaces */
		if (null == stringToEscape || stringToEscape.length() == 0) {
			return stringToEscape;
		} else
		{
			return stringToEscape.replace(String.valueOf(replacementChar), emptyString)
					.replace(tabChar, spaceChar);
		}
	}

	/**
	 * Each non-null print gets its orientation byte from the parameters (PORTRAIT gives 1,
	 * LANDSCAPE gives 2, and anything else or null leaves it as it was). Every page is then
	 * re-laid out, and the print's page height is set to the largest height returned. Null or
	 * empty varargs return at once, and a print with no pages gets only the orientation change.
	 */
	public static void reformatJasperPrint(IRPTGridExportParameters parameters, JasperPrint... jasperPrints) {
		if (null == jasperPrints || jasperPrints.length == 0) {
			return;
		}
		for (JasperPrint pr : jasperPrints) {
			if (null == pr) {
				continue;
			}
			if (null != parameters.getPageOrientation()) {
				switch (parameters.getPageOrientation()) {
				case PORTRAIT:
					pr.setOrientation((byte) 1);
					break;
				case LANDSCAPE:
					pr.setOrientation((byte) 2);
					break;
				default:
					break;
				}
			}
			List<JRPrintPage> pages = pr.getPages();
			if (null == pages || pages.isEmpty()) {
				continue;
			}
			// Starts at zero, so a print whose pages all have no elements gets page height 0.
			int resultingPageHeight = 0;
			for (JRPrintPage page : pages) {
				int pageHeight = layoutPageHeight(parameters, page);
				resultingPageHeight = Math.max(pageHeight, resultingPageHeight);
			}
			pr.setPageHeight(resultingPageHeight);
		}
	}

	/**
	 * Returns 0 for a null or element-less page; otherwise returns the height computed by
	 * snapRowsToGrid.
	 */
	private static int layoutPageHeight(IRPTGridExportParameters parameters, JRPrintPage page) {
		int pageHeight = 0;
		if (page == null || page.getElements() == null || page.getElements().isEmpty()) {
			return pageHeight;
		}
		List<JRPrintElement> elementsOrg = page.getElements();

		Set<JRPrintElement>[] partition;
		// This pass also rewrites the page's element list: rectangles, coordinate duplicates and
		// lines sharing a row with their neighbour are removed, and with the restore flag, images
		// with a renderer take their natural pixel size.
		partition = partitionElementsForMerge(elementsOrg, parameters.getCellWidth(), parameters.isCoordinateWarninsEnabled(), parameters.isRestoreImageRealSize());
		
		//snap rows to grid
		pageHeight = snapRowsToGrid(elementsOrg, partition[0] , partition[1], parameters.getCellHeight());

		// Partitioning runs again on the snapped coordinates, so the merged set passed to
		// alignColumnsToGrid reflects the rows as snapping left them rather than the original Y
		// values.
		partition = partitionElementsForMerge(elementsOrg, parameters.getCellWidth(), parameters.isCoordinateWarninsEnabled(), parameters.isRestoreImageRealSize());
		alignColumnsToGrid(elementsOrg, partition[0], parameters.getCellWidth(), parameters.isRestoreImageRealSize());

		return pageHeight;
	}

	
	/**
	 * Sorts the elements row-major, then walks them, starting a new grid row whenever an element
	 * lies at least rowSnapTolerance below the current row's original Y and does not begin exactly
	 * where the previous element ended. Each element's Y becomes its row's grid level, and every
	 * non-image element is given height cellHeight. Returns the last row's level plus its tallest
	 * element, which is the page height.
	 */
	private static int snapRowsToGrid(List<JRPrintElement> pageElements, Set<JRPrintElement> mergedElements, Set<JRPrintElement> elementsForAdditionalHeadingRow, int cellHeight) {
		int resultingPageHeight = 0;
		Collections.sort(pageElements, PrintElementByYComparator.getInstance());
		IntToObjectHashMap<List<JRPrintElement>> rows = new IntToObjectHashMap<List<JRPrintElement>>();

		// -1 lets an element at original Y 4 or more open a new row before the first one; elements
		// with smaller Y stay on level 0.
		int origYLevel = -1;
		int actualYLevel = 0;
		rows.put(actualYLevel, new LinkedList<JRPrintElement>());
		int minX = -1;

		int maxElementHeight = 0;
		for (JRPrintElement element : pageElements) {
			// The gap is measured from the original Y of the element that opened the current row,
			// not from grid levels; an element starting exactly at the previous element's right
			// edge stays on the same row even if it sits lower.
			if (origYLevel != element.getY() && origYLevel + rowSnapTolerance <= element.getY() && minX != element.getX()) {
				int newYLevelDelta;
				// Ordinary elements advance by the gap rounded to whole cell heights (at least
				// one), clamped between the previous row's tallest element and that plus one cell.
				// With cellHeight 20, a tallest element of 20 and a gap of 47, round(2.35)=2 gives
				// 40, within [20, 40]; a gap of 90 gives round(4.5)*20=100, clamped to 40.
				if (!mergedElements.contains(element) && !elementsForAdditionalHeadingRow.contains(element)) {
					if ((element.getY() - origYLevel) < cellHeight) {
						newYLevelDelta = cellHeight;
					} else {
						newYLevelDelta = (int) Math.round((element.getY() - origYLevel) / (1.0 * cellHeight)) * cellHeight;
					}
					if (newYLevelDelta > maxElementHeight + cellHeight) {
						newYLevelDelta = maxElementHeight + cellHeight;
					}
					else if (newYLevelDelta < maxElementHeight) {
						newYLevelDelta = maxElementHeight;
					}
				}
				else {
					newYLevelDelta = maxElementHeight;
				}
				actualYLevel += newYLevelDelta;
				rows.put(actualYLevel, new LinkedList<JRPrintElement>());
				origYLevel = element.getY();
				maxElementHeight = 0;
			}
			// Images keep their height, so a row holding a tall image pushes the next row down by
			// that height.
			if (!(element instanceof JRTemplatePrintImage)) {
				element.setHeight(cellHeight);
			}
			maxElementHeight = Math.max(maxElementHeight, element.getHeight());
			element.setY(actualYLevel);
			// Right edge of this element, compared with the next element's X so that a
			// horizontally touching element stays in this row.
			minX = element.getX() + element.getWidth();
			rows.get(actualYLevel).add(element);
		}
		resultingPageHeight = actualYLevel + maxElementHeight;
		return resultingPageHeight;
	}
	
	/**
	 * Groups elements by their snapped Y, sorts each row left to right and rebuilds X and width
	 * from a running right edge that starts one cellWidth from the left. Merged elements are
	 * packed at one cellWidth each. Other elements are widened to whole cells and placed at that
	 * edge, or at their own X rounded up to a cell boundary when that lies further right.
	 */
	private static List<JRPrintElement> alignColumnsToGrid(List<JRPrintElement> pageElements, Set<JRPrintElement> mergedElements, int cellWidth, boolean isRestoreImageRealSize) {
		IntToObjectHashMap<List<JRPrintElement>> rows = new IntToObjectHashMap<List<JRPrintElement>>();

		// group and sort elements
		int rowYLevel;
		for (JRPrintElement element : pageElements) {
			rowYLevel = element.getY();
			if (!rows.containsKey(rowYLevel)) {
				rows.put(rowYLevel, new LinkedList<JRPrintElement>());
			}
			rows.get(rowYLevel).add(element);
		}

		for (List<JRPrintElement> row : rows.values()) {
			Collections.sort(row, PrintElementByXComparator.getInstance());
			int lastEndX = cellWidth;
			for (final JRPrintElement cell : row) {
				if (mergedElements.contains(cell)) {
					cell.setX(lastEndX);
					cell.setWidth(cellWidth);
					lastEndX += cellWidth;
				} else {
					int newWidth = cell.getWidth();
					// With restore on, image widths round down to whole cells (minimum one) and
					// heights scale by the same ratio: cellWidth 50, width 130 and height 65 give
					// width 100 and height (int)(65*100/130)=50.
					if (isRestoreImageRealSize && cell instanceof JRPrintImage) {
						if (newWidth < cellWidth) {
							newWidth = cellWidth;
						} else {
							newWidth = (newWidth / cellWidth) * cellWidth;
						}
						// scale the height by the same ratio as the width
						double ratio = 1.0 * newWidth / cell.getWidth();
						cell.setHeight((int) (cell.getHeight() * ratio));
					} else {
						// Other elements round up to whole cells: with cellWidth 50, width 30
						// becomes 50 and 130 becomes 150.
						newWidth = newWidth < cellWidth ? cellWidth : (int) Math.ceil(1.0 * newWidth / cellWidth) * cellWidth;
					}
					// Starting at the running edge keeps cells in a row from overlapping;
					// otherwise X snaps up to the next boundary, so X 120 with edge 100 and
					// cellWidth 50 becomes 150.
					int newX = lastEndX > cell.getX() ? lastEndX : (int) Math.ceil(1.0 * cell.getX() / cellWidth) * cellWidth;
					cell.setWidth(newWidth);
					cell.setX(newX);
					lastEndX = newX + newWidth;
				}
			}
		}
		return pageElements;
	}
	
	/**
	 * 
	 * @param elementsForMerge
	 * @return set of elements(paragraphs), partitioned by set, whose cells were merged(colspan != 1) and second elements contains
	 * single cell paragraphs which were merged with first row
	 */
	private static Set<JRPrintElement>[] partitionElementsForMerge(List<JRPrintElement> elementsForMerge, int cellWidth, boolean doWarnings, boolean isRestoreImageRealSize) {
		
		// Keys elements by (X, Y) in a TreeMap ordered column by column; a later element at the
		// same point replaces the earlier one, with a warning when doWarnings is set. Rectangles
		// are never entered. With isRestoreImageRealSize, images with a renderer are resized to
		// the pixel size of their decoded image data, and a load failure is logged while the
		// element keeps its size.
		SortedMap<Coordinates,JRPrintElement> coordinatedToCellMap = new TreeMap<Coordinates, JRPrintElement>();
		for (final JRPrintElement cell : elementsForMerge) {
			
			if (cell instanceof JRTemplatePrintRectangle) {
				continue;
			}
			if (isRestoreImageRealSize && cell instanceof JRPrintImage) {
				JRPrintImage img = (JRPrintImage) cell;
				try
				{
					if (img.getRenderer() != null)
					{
						Image img_awt = JRImageLoader.loadImage(img.getRenderer().getImageData());
						int imgH = img_awt.getHeight(null);
						int imgW = img_awt.getWidth(null);
						cell.setHeight(imgH);
						cell.setWidth(imgW);
					}
				} catch (JRException e1) {
					GlobalSystem.getLogFacility().error().write(new Formatter().format("Cannot change image report element size [%s]", cell.getKey()));
					GlobalSystem.getLogFacility().error().write(e1);
				}
			}
			JRPrintElement toRewrite =  coordinatedToCellMap.put(new Coordinates(cell.getX(), cell.getY()), cell);
			if (null != toRewrite && doWarnings) {
				GlobalSystem.getLogFacility().warning().write(new Formatter().format("More than one element of report at coordinates: [%s, %s]", toRewrite.getX(), toRewrite.getY()));
			}
		}
		
		// A line is dropped when the element just after it in row-major order, or the one just
		// before it when the line is last, has the same Y. The iterator is stepped back
		// afterwards, so the outer loop resumes at the element after the line.
		List<JRPrintElement> sortedByYCoordinates = new LinkedList<JRPrintElement>(coordinatedToCellMap.values());
		
		Collections.sort(sortedByYCoordinates, PrintElementByYComparator.getInstance());
		
		ListIterator<JRPrintElement> listIterator = sortedByYCoordinates.listIterator();
		
		while (listIterator.hasNext()) {
			JRPrintElement curEl = listIterator.next();
			if (curEl instanceof JRTemplatePrintLine) {
				int y_el = curEl.getY();
				if (listIterator.hasNext()) {
					JRPrintElement nextEl = listIterator.next();
					if (nextEl.getY() == y_el) {
						coordinatedToCellMap.remove(new Coordinates(curEl.getX(), curEl.getY()));
					}
					listIterator.previous();
				} else {
					if (listIterator.hasPrevious()) {
						listIterator.previous();
						if (listIterator.hasPrevious()) {
							JRPrintElement prevEl = listIterator.previous();
							if (prevEl.getY() == y_el) {
								coordinatedToCellMap.remove(new Coordinates(curEl.getX(), curEl.getY()));
							}
							listIterator.next();
						}
						listIterator.next();
					}
				}
			}
		}
		
		// The caller's list is replaced by the surviving elements in column-major key order, which
		// is why snapRowsToGrid re-sorts it.
		elementsForMerge.clear();
		elementsForMerge.addAll(coordinatedToCellMap.values());	

		Set<JRPrintElement> mergedParagraphs = new LinkedHashSet<JRPrintElement>();
		
		SortedSet<Coordinates> coordinatesArray = new TreeSet<Coordinates>(coordinatedToCellMap.keySet());
		
		// Last unmerged cell that did not match the row above it; a merge run found next is
		// checked against its width.
		JRPrintElement previousParagraphInRows = null;
		
		Set<JRPrintElement> elementsForAdditionalHeadingRow = new LinkedHashSet<JRPrintElement>();
		int origYLevelPreviousImage = -1;
		
		// Walks keys column by column, removing each one from the map, so cells already consumed
		// as right neighbours come back null and are skipped. Any element sharing the Y of the
		// most recently seen image is skipped as well.
		for (Coordinates coords : coordinatesArray) {
			final JRPrintElement cell = coordinatedToCellMap.remove(coords);
			if (null == cell || cell.getY() == origYLevelPreviousImage) {
				continue;
			}
			if (cell instanceof JRTemplatePrintImage) {
				origYLevelPreviousImage = cell.getY();
				continue;
			}

			// A text cell with a right neighbour starts a merge run, and the cell remembered
			// before it may then be widened to span that run. A cell with no neighbour is checked
			// against the run above it: if its width equals that run's total width, it becomes a
			// heading-row cell spanning the run.
			if (mergeTextWithNeighbor(cell, coordinatedToCellMap, mergedParagraphs) ) {
				if (null != previousParagraphInRows)
				{
					widenToMatchRowSpan(mergedParagraphs.toArray(new JRPrintElement[0]), previousParagraphInRows, cellWidth);
				}
			} else {
				if (widenToMatchPreviousRow(mergedParagraphs.toArray(new JRPrintElement[0]), cell, cellWidth))
				{
					elementsForAdditionalHeadingRow.add(cell);
					previousParagraphInRows = null;
				}
				else
				{
					previousParagraphInRows = cell;
				}
			}
			
		}
		
		// Index 0 holds merged run elements and index 1 holds heading-row cells; both keep
		// insertion order.
		return new Set[] {mergedParagraphs, elementsForAdditionalHeadingRow};
	}
	
	/**
	 * Counts the trailing elements of jrElements whose Y equals the bottom edge of cellToWiden. If
	 * their widths sum to cellToWiden's width, that width becomes one cellWidth per element and
	 * true is returned. For example, a cell at Y 100 with height 20 and width 90, above three run
	 * elements at Y 120 of width 30 each, becomes 3*cellWidth wide.
	 */
	private static boolean widenToMatchRowSpan(JRPrintElement[] jrElements, JRPrintElement cellToWiden, int cellWidth) {
		int widthOfWidenedCell = cellToWiden.getWidth();
		int originalY = cellToWiden.getY() + cellToWiden.getHeight();
		int targetWidth = 0;
		int numberOfCellsAsWiden = 0;
		for (int i = jrElements.length-1; i >= 0; --i) {
			JRPrintElement elementFromPreviousRow = jrElements[i];
			if (elementFromPreviousRow.getY() != originalY) {
				break;
			}
			numberOfCellsAsWiden++;
			targetWidth += elementFromPreviousRow.getWidth();
		}
		if (targetWidth == widthOfWidenedCell) {
			cellToWiden.setWidth(numberOfCellsAsWiden * cellWidth);
			return (true);
		}
		return (false);
	}
	
	/**
	 * Works like widenToMatchRowSpan but looks upward: the row above is taken as cellToWiden's Y
	 * minus the height of the last merged element, and run elements within rowSnapTolerance of it
	 * are counted. With no merged elements the sum is 0, so only a zero-width cell matches.
	 */
	private static boolean widenToMatchPreviousRow(JRPrintElement[] jrElements, JRPrintElement cellToWiden, int cellWidth) {
		int widthOfWidenedCell = cellToWiden.getWidth();
		int originalY = jrElements.length > 0 ? cellToWiden.getY() - jrElements[jrElements.length-1].getHeight() : 0;
		int targetWidth = 0;
		int numberOfCellsAsWiden = 0;
		for (int i = jrElements.length-1; i >= 0; --i) {
			JRPrintElement elementFromPreviousRow = jrElements[i];
			if (Math.abs(elementFromPreviousRow.getY() - originalY) > rowSnapTolerance) {
				break;
			}
			numberOfCellsAsWiden++;
			targetWidth += elementFromPreviousRow.getWidth();
		}
		if (targetWidth == widthOfWidenedCell) {
			cellToWiden.setWidth(numberOfCellsAsWiden * cellWidth);
			return (true);
		}
		return (false);
	}
	
	/**
	 * For a text element, removes the element starting exactly at its right edge on the same Y
	 * from the map and recurses into it, so a chain of touching cells is consumed in one call and
	 * added left to right. Returns true only when a right neighbour was found; a non-text element
	 * or the chain's last cell is added by its caller, not by itself.
	 */
	private static boolean mergeTextWithNeighbor(JRPrintElement cellJr, Map<Coordinates, JRPrintElement> coordinatesToJasperPrintElement, Set<JRPrintElement> mergedJrPrintElements) {

		boolean result;
		if (cellJr instanceof JRPrintText) {
			result = false;
			JRPrintElement nextCell = coordinatesToJasperPrintElement.remove(new Coordinates(cellJr.getX() + cellJr.getWidth(), cellJr.getY()));
			if (nextCell != null) {
				result = true;
				mergedJrPrintElements.add(cellJr);
				mergeTextWithNeighbor(nextCell, coordinatesToJasperPrintElement, mergedJrPrintElements);
				if (!mergedJrPrintElements.contains(nextCell))
				{
					mergedJrPrintElements.add(nextCell);
				}
				
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Immutable (X, Y) map key whose compareTo orders by X, then Y, consistent with equals, so the
	 * TreeMap iterates column by column.
	 */
	private final static class Coordinates implements Comparable<Coordinates> {

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof Coordinates) {
				return getX() == ((Coordinates) obj).getX() && getY() == ((Coordinates) obj).getY();
			}
			return false;
		}
		
		private final int xCoord;
		private final int yCoord;

		/**
		 * Zero marks the hash as not yet computed, so a pair whose hash is genuinely 0 is
		 * recomputed on every call, with the same result.
		 */
		private volatile int cachedHash = 0;

		@Override
		public int hashCode() {
			if (cachedHash == 0) {
				synchronized (this) {
					cachedHash = 3;
					cachedHash = 23 * cachedHash + this.xCoord;
					cachedHash = 23 * cachedHash + this.yCoord;
				}
			}
			return cachedHash;
		}

		Coordinates(int xCoord, int yCoord) {
			this.xCoord = xCoord;
			this.yCoord = yCoord;
		}

		int getX() {
			return xCoord;
		}

		int getY() {
			return yCoord;
		}

		@Override
		public String toString() {
			return (new StringBuilder("Coordinates [")).append(getX()).append(", ").append(getY()).append("]").toString();
		}

		@Override
		public int compareTo(Coordinates other) {
			if (getX() < other.getX()) {
				return -1;
			}
			if (other.getX() < getX()) {
				return 1;
			}
			if (getY() < other.getY()) {
				return -1;
			}
			if (other.getY() < getY()) {
				return 1;
			}
			return 0;
		}

	}
	
	/**
	 * Row-major order: by Y, then X.
	 */
	private static class PrintElementByYComparator implements Comparator<JRPrintElement>{

		private final static PrintElementByYComparator INSTANCE = new PrintElementByYComparator();
		
		public static PrintElementByYComparator getInstance()
		{
			return (INSTANCE);
		}
		
		@Override
		public int compare(JRPrintElement jrPrintElementA, JRPrintElement jrPrintElementB) {
			if (jrPrintElementA.getY() < jrPrintElementB.getY()) {
				return -1;
			} else if (jrPrintElementB.getY() < jrPrintElementA.getY()) {
				return 1;
			}
			if (jrPrintElementA.getX() < jrPrintElementB.getX()) {
				return -1;
			} else if (jrPrintElementB.getX() < jrPrintElementA.getX()) {
				return 1;
			}
			return 0;
		}
	}
	
	/**
	 * Column-major order: by X, then Y; used to order the cells within a row.
	 */
	private static class PrintElementByXComparator implements Comparator<JRPrintElement>{

		private final static PrintElementByXComparator INSTANCE = new PrintElementByXComparator();
		
		public static PrintElementByXComparator getInstance()
		{
			return (INSTANCE);
		}
		
		@Override
		public int compare(JRPrintElement jrPrintElementA, JRPrintElement jrPrintElementB) {
			if (jrPrintElementA.getX() < jrPrintElementB.getX()) {
				return -1;
			} else if (jrPrintElementB.getX() < jrPrintElementA.getX()) {
				return 1;
			}
			if (jrPrintElementA.getY() < jrPrintElementB.getY()) {
				return -1;
			} else if (jrPrintElementB.getY() < jrPrintElementA.getY()) {
				return 1;
			}
			return 0;
		}
	}
	
	
}
