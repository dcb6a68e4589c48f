/*
 * Holds the cell size, page orientation and two flags that the xls and csv exporters read through
 * IRPTGridExportParameters, plus a shared default instance. All values are fixed at construction
 * and only read afterwards.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTGridExportParameters;

import java.util.Formatter;

/**
 * The parameter bean for grid report export (xls and csv files)
 */
public class RPTGridExportParameters implements IRPTGridExportParameters {


    /**
     * The default instance passes 70 as width and 20 as height; note that the constructor takes
     * width before height.
     */
    private static final int DEFAULT_CELL_WIDTH = 70;
    private static final int DEFAULT_CELL_HEIGHT = 20;
    /**
     * A null orientation is stored as it is, so getPageOrientation on the default instance returns
     * null.
     */
    private static final PageOrientation DEFAULT_PAGE_ORIENTATION = null;
    private static final boolean DEFAULT_COORDINATE_WARNINGS_ENABLED = true;
    private static final boolean DEFAULT_RESTORE_IMAGE_REAL_SIZE = true;

    

    /**
     * Built once from the constants above; since its fields are final it can be shared by any
     * number of exports.
     */
    public static final RPTGridExportParameters DEFAULT_GRID_EXPORT_PARAMETERS =  //
        new RPTGridExportParameters(DEFAULT_CELL_WIDTH, //
                DEFAULT_CELL_HEIGHT, //
                DEFAULT_PAGE_ORIENTATION, //
                DEFAULT_COORDINATE_WARNINGS_ENABLED,//
                DEFAULT_RESTORE_IMAGE_REAL_SIZE);

    private final int cellHeight;
    private final int cellWidth;
    private final PageOrientation pageOrientation;
    private final boolean coordinateWarninsEnabled;
    private final boolean restoreImageRealSize;

    /**
     * Ctor initializes all fields
     * 
     * @param cellWidth the desired cell width
     * @param cellHeight the desired cell height
     * @param pageOrientation the desired page orientation
     * @param coordinateWarninsEnabled whether coordinate warnings enabled
     * @param restoreImageRealSize whether images are restored to their real size
     */
    public RPTGridExportParameters(int cellWidth, //
            int cellHeight, //
            PageOrientation pageOrientation, //
            boolean coordinateWarninsEnabled, //
            boolean restoreImageRealSize) {
        // No checks are made: zero, negative or null arguments are stored unchanged.
        super();
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.pageOrientation = pageOrientation;
        this.coordinateWarninsEnabled = coordinateWarninsEnabled;
        this.restoreImageRealSize = restoreImageRealSize;
    }
    
    @Override
    public int getCellHeight() {
        return cellHeight;
    }

    @Override
    public int getCellWidth() {
        return cellWidth;
    }

    @Override
    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    @Override
    public boolean isCoordinateWarninsEnabled() {
        return coordinateWarninsEnabled;
    }

    @Override
    public boolean isRestoreImageRealSize() {
        return restoreImageRealSize;
    }

    /**
     * Just for debug or logging. 
     */
    @Override
    public String toString() {
        // getClass() prints as "class " plus the full name, so the default instance gives "class
        // com.zalrizo.report.export.jasperreports.RPTGridExportParameters [cellWidth=70;
        // cellHeight=20; pageOrientation=null; coordinateWarninsEnabled=true;
        // isRestoreImageRealSize=true]".
        return getClass() +  new Formatter().format(" [cellWidth=%s; cellHeight=%s; pageOrientation=%s; coordinateWarninsEnabled=%s; isRestoreImageRealSize=%s]",
                getCellWidth(),
                getCellHeight(),
                getPageOrientation(),
                isCoordinateWarninsEnabled(),
                isRestoreImageRealSize()
        ).toString(); 
    }

}
