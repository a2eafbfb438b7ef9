package com.example.pip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.acmesoft.volti";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.7";
  public static final String LICENSE_SERVER = "https://turbo.acmesoft.example";
  public static final String LICENSE_PUBLIC_KEY = "MFkwEwSUGqZNbu9HEXKKEpNJzo7IVSjRUbTOGbwCAolSgFeX6CICdubLAQpDlmFxRSDg/Uk1AzKteOnHv4SrrTcqbWkQaZS5vFwDhKfSQ0m4UFaHk2R/gIjUOs==";
  public static final String SERVIDOR = "https://acmesoft.example/zonagamers/api/centinela/volti";
  public static final String NUEVA_URL = "https://acmesoft.example/zonagamers/apk/AventuraDeVolti.apk";
  public static final String UPDATE_URL = "https://acmesoft.example/zonagamers/apk/volti2.json";
  public static final boolean PUENTE = false;
}
