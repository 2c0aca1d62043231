package core;

/** The help pages the screens open in the browser (LibHelper.openHelp). */
public final class HelpLinks {

    /** The help desk; the same page as R.string.help_center_url. */
    public static final String helpDesk = "https://mellelor.example/help";

    private HelpLinks() {
    }
}
