package sk.bradetix.app;

public final class R {
  private R() {}
  public static final class style {
    private style() {}
    public static int BradetixDialog = 2131558432;
    public static int BradetixTheme = 2131558433;
  }
  public static final class xml {
    private xml() {}
    public static int report_paths = 2131689472;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_bradetix = 2131034214;
    public static int pulzi = 2131034228;
    public static int pulzi_rest = 2131034229;
    public static int pulzi_season_easter = 2131034230;
    public static int pulzi_season_easter_egg = 2131034231;
    public static int pulzi_season_hearts = 2131034232;
    public static int pulzi_season_pumpkin = 2131034233;
    public static int pulzi_season_snow = 2131034234;
    public static int bradetix_brand = 2131034235;
  }
  public static final class raw {
    private raw() {}
    public static int pulzi_first_place = 2131427328;
    public static int pulzi_second_place = 2131427329;
    public static int pulzi_third_place = 2131427330;
  }
}
