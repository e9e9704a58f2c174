package ai.melsato.app;

/** What the user is told when the remote desktop fails, from the RDP library's last error. */
final class DesktopFailure {
    private DesktopFailure() {}

    /** True when the user name or password was refused. */
    static boolean rejected(String why) {
        return why != null && (why.contains("LOGON_FAILURE") || why.contains("WRONG_PASSWORD"));
    }

    /** The text for the cause; the first three name the PC where they say %s. */
    static String message(String pc, String why, String rejected, String accountBad,
                          String accountLocked, String failed) {
        String name = pc == null ? "" : pc.toUpperCase();
        if (rejected(why)) return rejected.replace("%s", name);
        if (why == null || why.isEmpty()) return failed;
        if (why.contains("ACCOUNT_DISABLED") || why.contains("ACCOUNT_EXPIRED"))
            return accountBad.replace("%s", name);
        if (why.contains("ACCOUNT_LOCKED_OUT")) return accountLocked.replace("%s", name);
        return failed + " (" + why + ")";
    }
}
