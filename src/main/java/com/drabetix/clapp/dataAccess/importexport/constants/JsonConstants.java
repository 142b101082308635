package com.drabetix.clapp.dataAccess.importexport.constants;

/**
 * This class contains constants used throughout the Import process.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class JsonConstants {
    /**
     * Despite the name, this holds only the file extension, including its leading dot.
     */
    public static final String FILE_NAME = ".json";
}
