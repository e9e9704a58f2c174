package ai.melsato.app;

/** Public access to {@link Life#endedInside}. */
public final class LifeProbe {
    private LifeProbe() {}
    public static boolean endedInside(String log) { return Life.endedInside(log); }
}
