package net.talveren.gson;

public final class R
{
    public static final class layout
    {
        public static final int main = 2130968636;
    }
    
    public static final class string
    {
        public static final int app_name = 2131230937;
        public static final int hello = 2131230942;
    }
}
