package standin;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound card, for machines that have none (this one): Java Sound's mixer, found
 * through its MixerProvider interface (the service file beside it) when stubs/sound is on the
 * classpath, whose lines record the bytes written to them. While noDevice is set it offers no
 * lines, as a machine without sound.
 */
public class RecordingMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Recording mixer", "tests", "records what is played", "1") {
    };
    public static volatile boolean noDevice;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class }, new Recorder());
    }

    /** The mixer, or one of its lines: what was written and whether it is open and running. */
    public static class Recorder implements InvocationHandler {
        public final ByteArrayOutputStream written = new ByteArrayOutputStream();
        public volatile boolean open, running;

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                return !noDevice;
            case "getMaxLines":
                return AudioSystem.NOT_SPECIFIED;
            case "getLine":
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SourceDataLine.class },
                        new Recorder());
            case "open":
            case "close":
                open = method.getName().equals("open");
                return null;
            case "start":
            case "stop":
                running = method.getName().equals("start");
                return null;
            case "isOpen":
                return open;
            case "isRunning":
                return running;
            case "write":
                written.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
                return args[2];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                return method.getReturnType() == boolean.class ? false : null;
            }
        }
    }
}
