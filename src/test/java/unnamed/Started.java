package unnamed;

import static org.junit.Assert.fail;

import com.ea.monopoly.MonopolyMIDlet;
import harness.Midp;
import java.lang.reflect.Field;

/** The MIDlet started as MicroEmulator starts it, up to its title screen; the lookups and waits the tests share. */
final class Started {
    static GameState2 screen;
    static Object lock;

    interface C {
        boolean ok();
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void start() throws Exception {
        Midp.startMidlet(MonopolyMIDlet.class);
        lock = get(AppHost.class, null, "lock");
        until("title", new C() { public boolean ok() {
            return (screen = (GameState2) get(AppHost.class, null, "gameScreen")) != null && screen.screenId == 1; } });
    }

    /** Waits (up to 20 s) until c holds, checked under the game loop's lock. */
    static void until(String what, C c) throws Exception {
        for (int i = 0; i < 2000; i++) {
            synchronized (lock) {
                if (c.ok())
                    return;
            }
            Thread.sleep(10);
        }
        fail("waiting for " + what + " on screen " + (screen == null ? -1 : screen.screenId) + ", " + AppHost.midlet.errorMessage);
    }
}
