/*
 * Replays a file of host calls against Main under Robolectric while the test game server runs, and
 * supplies the helpers the other tests share. run handles each line, then pumps the main looper
 * for a fixed time so the session loop and the posted callbacks get to act. Plain lines become a
 * reflective call on Main through call and fit. In these tests only pumpUntil runs main-looper
 * callbacks, since nothing else drives the looper.
 */
package bbin.mobile.i0001;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import gameserver.SlotMachineServer;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity host example: Robolectric is the Android host, and this class plays Unity's part. It starts
 * the game server stand-in (port -Dport, 1935 by default), builds Main as Unity's player would and replays
 * Unity's calls from the file -Dcalls, one a line:
 * {@code <Main's method> [args...]}, {@code push <method> <JSON array of args>}, {@code wait <ms>}, {@code Example02}.
 * Run: mvn -q test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /** How long the player loop runs after each call: the session loop picks an order up about once a second. */
    private static final long CALL_MS = 2500;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try (SlotMachineServer server = startServer(Integer.getInteger("port", 1935))) {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                // At most three words, so a push line's JSON keeps its spaces in the third; blank
                // lines and # lines are skipped.
                String[] words = line.trim().split(" +", 3);
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                Log.i("UnityHost", line);
                long ms = CALL_MS;
                if (words[0].equals("wait")) {
                    ms = Long.parseLong(words[1]);
                } else if (words[0].equals("push")) {
                    // Gson reads JSON numbers as doubles when the target type is Object.
                    server.push(words[1], new Gson().fromJson(words[2], Object[].class));
                } else if (words[0].equals("Example02")) {
                    startExample02(main);
                } else {
                    call(main, line.trim().split(" +"));
                }
                // A fixed wait: CALL_MS after a call, or the wait line's own time.
                pumpUntil(() -> false, ms);
                if (ShadowToast.getTextOfLatestToast() != null) {
                    Log.i("Toast", ShadowToast.getTextOfLatestToast());
                    // Reset so the next line logs only a toast that it caused.
                    ShadowToast.reset();
                }
            }
        }
    }

    /** Starts the game server stand-in with its login API, and points Config's endpoints at it. */
    static SlotMachineServer startServer(int port) throws Exception {
        SlotMachineServer server = new SlotMachineServer(port);
        // Keeps the configured login URL's path and puts the server's login base in front of it.
        Config.LOGIN_API_URL = server.startLogin() + URI.create(Config.LOGIN_API_URL).getPath();
        Config.RTMP_URL = server.rtmpUrl();
        return server;
    }

    /** Starts Example02 as Main starts example03: on a thread, with Main's handler and the activity as its context. */
    static void startExample02(Main main) {
        Example02 session = new Example02(main.mHandler);
        session.myContext = main;
        new Thread(session).start();
    }

    /** Calls Main's public method of that name whose parameters fit the words. */
    private static void call(Main main, String[] words) throws Exception {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // The first pass takes a digit word as an int only, so an int overload wins; the second
        // lets digits fill String parameters too.
        for (boolean digitsAsInt : new boolean[] {true, false}) {
            for (Method method : Main.class.getMethods()) {
                Object[] values = method.getName().equals(words[0]) ? fit(method.getParameterTypes(), args, digitsAsInt) : null;
                if (values != null) {
                    method.invoke(main, values);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no Main." + words[0] + " takes " + Arrays.toString(args));
    }

    /** The words as values of those parameter types, a word of digits as an int where one fits; null if they don't fit. */
    private static Object[] fit(Class<?>[] types, String[] words, boolean digitsAsInt) {
        // Only a trailing Object[] counts as varargs, and extra words go into it; with parameters
        // (int, Object[]) the words 12 a 7 fit as 12 and {a, 7}.
        boolean varargs = types.length > 0 && types[types.length - 1] == Object[].class;
        int fixed = varargs ? types.length - 1 : types.length;
        if (varargs ? words.length < fixed : words.length != fixed) {
            return null;
        }
        Object[] values = new Object[types.length];
        Object[] rest = new Object[words.length - fixed];
        for (int i = 0; i < words.length; i++) {
            boolean digits = words[i].matches("\\d+");
            Class<?> type = i < fixed ? types[i] : Object.class;
            Object value;
            if (type == int.class) {
                value = digits ? Integer.valueOf(words[i]) : null;
            } else if (type == String.class) {
                // In the first pass a digit word rejects a String parameter.
                value = digits && digitsAsInt ? null : words[i];
            } else {
                // Varargs and other parameter types take a digit word as an Integer and any other
                // word as its String.
                value = digits ? (Object) Integer.valueOf(words[i]) : words[i];
            }
            if (value == null) {
                return null;
            }
            if (i < fixed) {
                values[i] = value;
            } else {
                rest[i - fixed] = value;
            }
        }
        if (varargs) {
            values[fixed] = rest;
        }
        return values;
    }

    /** Runs the main looper, as Unity's player loop would, until the condition holds or the time is up. */
    static boolean pumpUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            // Runs every task posted to the main looper so far; the condition is checked at least
            // once even when ms is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives the reader and session threads time to post more tasks.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        // Time is up; pumpUntil(() -> false, ms) therefore serves as a plain pump for ms.
        return false;
    }

    /** Whether a log line of the tag holds the text; the Unity stand-in logs with the tag "Unity". */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** A port that nothing listens on. */
    static int freePort() throws Exception {
        // The socket is closed on return, so the port is left with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
