// Stand-in for the audio service of BYD's car firmware (test class path only): an
// android.media.IAudioService whose BYD build adds the hidden startAudioOutput(package, token) and
// stopAudioOutput(package, token), which switch a package's music-rhythm output on and off for the
// client that holds the token. A stop needs the start of the same package and token. Every other
// IAudioService method is not served. Each change is told on stderr (stdout belongs to the caller).
package standin;

import android.media.IAudioService;
import android.os.IBinder;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

public final class BydAudioService {
    /** BYD's additions to IAudioService. */
    public interface Output {
        void startAudioOutput(String packageName, IBinder token);

        void stopAudioOutput(String packageName, IBinder token);
    }

    private final Set<String> outputs = new HashSet<>();

    private BydAudioService() {}

    /** A new service, as IAudioService (with Output). */
    public static IAudioService create() {
        BydAudioService service = new BydAudioService();
        return (IAudioService) Proxy.newProxyInstance(
                BydAudioService.class.getClassLoader(),
                new Class<?>[] {IAudioService.class, Output.class},
                (proxy, method, args) -> service.call(proxy, method.getName(), args));
    }

    private synchronized Object call(Object proxy, String method, Object[] args) {
        switch (method) {
            case "startAudioOutput":
                if (outputs.add(key(args))) System.err.println("audio output started " + args[0]);
                return null;
            case "stopAudioOutput":
                if (!outputs.remove(key(args))) throw new IllegalStateException("no audio output of " + args[0] + " for this token");
                System.err.println("audio output stopped " + args[0]);
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "BydAudioService" + outputs;
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private static String key(Object[] args) {
        return args[0] + "/" + System.identityHashCode(args[1]);
    }
}
