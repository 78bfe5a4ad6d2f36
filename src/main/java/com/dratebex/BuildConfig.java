package com.dratebex;

public final class BuildConfig {
  public static final String FLAVOR = "direct";
  public static final String APPLICATION_ID = "com.dratebex.pos";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 168;
  public static final String VERSION_NAME = "2.067";
  public static final boolean ALLOW_EXTERNAL_LICENSE_CHECKOUT = true;
  public static final boolean MIGRATION_INSTALL = true;
  public static final boolean MIGRATION_REQUIRED_ON_STARTUP = false;
  public static final boolean DIRECT_UPDATE_ENABLED = true;
  public static final String UPDATE_MANIFEST_URL =
      "https://www.pos-vendor.example/downloads/android-update-pos.json";

  public static final String LICENSE_API_URL =
      "https://www.pos-vendor.example/api/license.php";
  public static final String LICENSE_CHECKOUT_URL =
      "https://www.pos-vendor.example/#LicenseCheckout";

  public static final String PRIVACY_POLICY_URL =
      "https://www.pos-vendor.example/privacy.html";

  public static final String ACCOUNT_DELETION_URL =
      "https://www.pos-vendor.example/account-deletion.html";

  public static final String BACKOFFICE_SYNC_URL =
      "https://www.pos-vendor.example/api/backoffice-sync.php";
}
