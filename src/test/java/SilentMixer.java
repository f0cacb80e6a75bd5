/*
 * Gives Java Sound one mixer, built like all its lines as a dynamic proxy whose handler answers by
 * method name. Asking the mixer for a line returns a new Clip proxy, and each proxy keeps its own
 * open and running flags. Every start or loop on any clip adds one to the shared counter started,
 * which GameTest resets and reads. Methods the switch does not name return false, 0, 0L, 0f or
 * null by their return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for the tests (the machine may have none, and the players of
 * MicroEmulator 2.0.4 always report state 0): one mixer whose clips take their sound and run,
 * silently, until stopped, counting their starts. pom.xml makes it the default for clips.
 */
public class SilentMixer extends MixerProvider {
    /** How many times a clip was started. */
    static volatile int started;

    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a sound device for the tests", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The requested info is ignored, and each call builds a new mixer proxy.
        return (Mixer) line(Mixer.class);
    }

    static Object line(Class<?> type) {
        // Each call of line gets its own array, so every clip keeps its own flags.
        boolean[] state = new boolean[2]; // open, running
        InvocationHandler handler = (Object self, Method m, Object[] args) -> {
            switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getLine":
                    // Any line requested is a new clip, whatever info was asked for.
                    return line(Clip.class);
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[] {new DataLine.Info(Clip.class, null)};
                case "open":
                    state[0] = true;
                    return null;
                case "close":
                    state[0] = false;
                    state[1] = false;
                    return null;
                case "start":
                case "loop":
                    state[1] = true;
                    started++;
                    return null;
                case "stop":
                    state[1] = false;
                    return null;
                case "isOpen":
                    return state[0];
                case "isRunning":
                case "isActive":
                    return state[1];
                // Proxies pass Object methods through the handler too; identity answers keep a
                // proxy equal to itself and usable as a map key.
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return "silent " + type.getSimpleName();
                case "getMaxLines":
                    // Minus one is the value Mixer uses for no limit on lines.
                    return -1;
            }
            // A null answer for a primitive return type would make the proxy throw, so these types
            // get zero values.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class) {
                return 0;
            }
            if (r == long.class) {
                return 0L;
            }
            return r == float.class ? 0f : null;
        };
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
