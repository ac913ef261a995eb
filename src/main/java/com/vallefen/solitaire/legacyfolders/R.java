package com.vallefen.solitaire.legacyfolders;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int smart_localization_presence = 2131886330;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 2132082691;
  }
}
