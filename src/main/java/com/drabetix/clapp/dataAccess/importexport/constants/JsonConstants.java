package com.drabetix.clapp.dataAccess.importexport.constants;

/**
 * This class contains constants used throughout the Import process.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class JsonConstants {
    public static final String FILE_EXTENSION = ".json";
}
