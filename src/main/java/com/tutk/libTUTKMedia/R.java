package com.tutk.libTUTKMedia;

public final class R {
    private R() {}

    public static final class raw{
    	private raw(){}
	    public static final int beautify = 0x7F0D0002;
	    public static final int amaro = 0x7F0D0000;
	    public static final int antique = 0x7F0D0001;
	    public static final int beauty = 0x7F0D0003;
	    public static final int beauty_low = 0x7F0D0004;
	    public static final int beauty_new = 0x7F0D0005;
	    public static final int blackcat = 0x7F0D0006;
	    public static final int brannan = 0x7F0D0007;
	    public static final int brightness = 0x7F0D0008;
	    public static final int brooklyn = 0x7F0D0009;
	    public static final int calm = 0x7F0D000A;
	    public static final int contrast = 0x7F0D000B;
	    public static final int cool = 0x7F0D000C;
	    public static final int crayon = 0x7F0D000D;
	    public static final int default_fragment = 0x7F0D000E;
	    public static final int default_vertex = 0x7F0D000F;
	    public static final int earlybird = 0x7F0D0010;
	    public static final int emerald = 0x7F0D0011;
	    public static final int evergreen = 0x7F0D0012;
	    public static final int exposure = 0x7F0D0013;
	    public static final int freud = 0x7F0D0014;
	    public static final int healthy = 0x7F0D0015;
	    public static final int hefe = 0x7F0D0016;
	    public static final int hudson = 0x7F0D0017;
	    public static final int hue = 0x7F0D0018;
	    public static final int inkwell = 0x7F0D0019;
	    public static final int kevin_new = 0x7F0D001A;
	    public static final int latte = 0x7F0D001B;
	    public static final int lomo = 0x7F0D001C;
	    public static final int lookup = 0x7F0D001D;
	    public static final int n1977 = 0x7F0D001E;
	    public static final int nashville = 0x7F0D001F;
	    public static final int none_fragment = 0x7F0D0020;
	    public static final int none_vertex = 0x7F0D0021;
	    public static final int nostalgia = 0x7F0D0022;
	    public static final int pixar = 0x7F0D0023;
	    public static final int rise = 0x7F0D0024;
	    public static final int romance = 0x7F0D0025;
	    public static final int sakura = 0x7F0D0026;
	    public static final int saturation = 0x7F0D0027;
	    public static final int sharpen_fragment = 0x7F0D0028;
	    public static final int sharpen_vertex = 0x7F0D0029;
	    public static final int sierra = 0x7F0D002A;
	    public static final int sketch = 0x7F0D002B;
	    public static final int skinwhiten = 0x7F0D002C;
	    public static final int suger_tablets = 0x7F0D002D;
	    public static final int sunrise = 0x7F0D002E;
	    public static final int sunset = 0x7F0D002F;
	    public static final int sutro = 0x7F0D0030;
	    public static final int sweets = 0x7F0D0031;
	    public static final int tender = 0x7F0D0032;
	    public static final int toaster2 = 0x7F0D0033;
	    public static final int valencia = 0x7F0D0034;
	    public static final int walden = 0x7F0D0035;
	    public static final int warm = 0x7F0D0036;
	    public static final int whitecat = 0x7F0D0037;
	    public static final int xproii_filter_shader = 0x7F0D0038;
    }
    
    public static final class string{
        private string() {}
        
        public static final int filter_beauty = 0x7F0E002D;
        public static final int filter_sakura = 0x7F0E0047;
        public static final int filter_amaro = 0x7F0E002B;
        public static final int filter_antique = 0x7F0E002C;
        public static final int filter_blackcat = 0x7F0E002E;
        public static final int filter_brannan = 0x7F0E002F;
        public static final int filter_brooklyn = 0x7F0E0030;
        public static final int filter_calm = 0x7F0E0031;
        public static final int filter_cool = 0x7F0E0032;
        public static final int filter_crayon = 0x7F0E0033;
        public static final int filter_earlybird = 0x7F0E0034;
        public static final int filter_fairytale = 0x7F0E0037;
        public static final int filter_freud = 0x7F0E0038;
        public static final int filter_healthy = 0x7F0E0039;
        public static final int filter_hefe = 0x7F0E003A;
        public static final int filter_hudson = 0x7F0E003B;
        public static final int filter_inkwell = 0x7F0E003C;
        public static final int filter_kevin = 0x7F0E003D;
        public static final int filter_latte = 0x7F0E003E;
        public static final int filter_lomo = 0x7F0E003F;
        public static final int filter_nashville = 0x7F0E0041;
        public static final int filter_n1977 = 0x7F0E0040;
        public static final int filter_none = 0x7F0E0042;
        public static final int filter_nostalgia = 0x7F0E0043;
        public static final int filter_pixar = 0x7F0E0044;
        public static final int filter_rise = 0x7F0E0045;
        public static final int filter_romance = 0x7F0E0046;
        public static final int filter_sierra = 0x7F0E0048;
        public static final int filter_sketch = 0x7F0E0049;
        public static final int filter_skinwhiten = 0x7F0E004A;
        public static final int filter_sunrise = 0x7F0E004B;
        public static final int filter_sunset = 0x7F0E004C;
        public static final int filter_sutro = 0x7F0E004D;
        public static final int filter_sweets = 0x7F0E004E;
        public static final int filter_tender = 0x7F0E004F;
        public static final int filter_toaster2 = 0x7F0E0050;
        public static final int filter_valencia = 0x7F0E0051;
        public static final int filter_walden = 0x7F0E0052;
        public static final int filter_warm = 0x7F0E0053;
        public static final int filter_whitecat = 0x7F0E0054;
        public static final int filter_evergreen = 0x7F0E0036;
        public static final int filter_emerald = 0x7F0E0035;
        public static final int filter_xproii = 0x7F0E0055;
    }
}
