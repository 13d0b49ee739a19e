package id.tellalio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "id.tellalio.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "0.3.1";

  public static final String CATALOG_API_BASE_URL = System.getProperty("tellalio.catalogApiBaseUrl", "https://catalog-api.example");

  public static final String OPEN_FOOD_FACTS_BASE_URL = System.getProperty("tellalio.openFoodFactsBaseUrl", "https://world.openfoodfacts.org");

  public static final String OPEN_FOOD_FACTS_USER_AGENT = "TellaLio/0.3.1 (https://catalog-api.example)";

  public static final int VERSION_CODE = 52;
}
