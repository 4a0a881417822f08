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

    /**
     * Reads a private field, a static one when o is null. Reflection failures come back unchecked
     * so the anonymous conditions can call it.
     */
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
        // The screen is read inside the condition, so it stays null until the loop has created it.
        // Id 1 is the title.
        until("title", new C() { public boolean ok() {
            return (screen = (GameState2) get(AppHost.class, null, "gameScreen")) != null && screen.screenId == 1; } });
    }

    /** Under the lock: a new game of players of these types (1 human, 2.. a computer level + 2), player 0 to play. */
    static void newGame(int... types) throws Exception {
        screen.panel.reset();
        for (int i = 0; i < types.length; i++) {
            GameState.getPlayer(i).setHuman(types[i] == 1);
            // Computer level k is type k + 2, so type 3 plays at strategy 1. Humans get strategy
            // 0.
            GameState.getPlayer(i).setStrategy(types[i] == 1 ? 0 : types[i] - 2);
        }
        GameState.setPlayerCount(types.length);
        GameState.setCurrentIndex(0);
        screen.setState(9);
    }

    /** Waits (up to 20 s) until c holds, checked under the game loop's lock. */
    static void until(String what, C c) throws Exception {
        for (int i = 0; i < 2000; i++) {
            synchronized (lock) {
                if (c.ok())
                    return;
            }
            // The sleep is outside the lock so the game loop can take it between checks.
            Thread.sleep(10);
        }
        fail("waiting for " + what + " on screen " + (screen == null ? -1 : screen.screenId) + ", " + AppHost.midlet.errorMessage);
    }
}
