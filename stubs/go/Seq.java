// Stand-in for go.Seq, the runtime class of the engine's binding, which comes with the engine's
// native library and can't be had here. Cylalin's static block touches it; nothing else is needed.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {}
}
