package com.jalmetor.mstoorfacility;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmetor.mstoorfacility.Utils.LocaleHelper;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import merchant.MerchantServer;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the stub server for each test and holds the steps that the tests share: launching,
 * signing in, typing and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String ID = "100200";
    protected static final String PASSWORD = "palm-corner-2024";

    static {
        // A phone's HttpURLConnection is OkHttp's; the JDK's differs from it (a flush after the
        // response has been read throws there), so the tests' JVM opens URLs through OkHttp too.
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySetBySandboxBefore) {
            // set once per JVM
        }
    }

    protected Application app;
    protected MerchantServer server;
    /** Drives the MainActivity that signIn opened, for a rotation. */
    protected ActivityController<MainActivity> mainController;
    private ServerSocket heldPort;
    private final List<Socket> heldCalls = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SPM keeps the first context it is given; each test has an application of its own.
        Field instance = SPM.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = MerchantServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stops the stub server and takes its port with one that accepts calls and never answers, so
     * the app's requests stay in flight until dropRequests. ShadowChoreographer is paused too: a
     * shimmer that never stops would otherwise keep a looper idle running.
     */
    private void holdRequests() throws IOException {
        ShadowChoreographer.setPaused(true);
        server.stop();
        heldPort = new ServerSocket(Integer.getInteger("merchant.port", 443), 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) heldCalls.add(heldPort.accept());
            } catch (IOException closed) {
                // dropRequests closed the port
            }
        }).start();
    }

    private void awaitHeldRequest() throws InterruptedException {
        waitUntil(() -> !heldCalls.isEmpty());
    }

    /** Drops every held call, so the requests fail as on a lost connection. */
    private void dropRequests() throws IOException {
        heldPort.close();
        for (Socket call : heldCalls) call.close();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, while the server answers on other
     * threads, until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("the screen never reached the awaited state");
    }

    /**
     * Turns the phone while requests are held: MainActivity is built anew with its fragments.
     */
    private MainActivity turn() {
        // The new window takes frames, which a paused ShadowChoreographer holds back; one held
        // already is let through first.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivity turned = mainController.recreate().get();
        ShadowChoreographer.setPaused(true);
        return turned;
    }

    /**
     * Opens a screen twice while requests are held and leaves it by back: once with its request
     * in flight, once within the first second, before a delayed load. Then drops the held calls
     * and lets what the screen left behind come back.
     */
    protected void leaveWhileLoading(MainActivity main, Runnable open) throws Exception {
        holdRequests();
        open.run();
        awaitHeldRequest();
        main.getOnBackPressedDispatcher().onBackPressed();
        open.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.getOnBackPressedDispatcher().onBackPressed();
        dropRequests();
        settle();
    }

    /**
     * Taps proceed on root while requests are held, turns the phone, then drops the held call and
     * lets its failure come back; returns the turned MainActivity.
     */
    protected MainActivity sendThenTurn(View root) throws Exception {
        holdRequests();
        root.findViewById(R.id.proceed).performClick();
        awaitHeldRequest();
        MainActivity turned = turn();
        dropRequests();
        settle();
        return turned;
    }

    /**
     * Runs the main looper through three seconds of its clock while late replies come in, so a
     * reply or delayed load left behind by a closed screen runs (and throws) here.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the overflow menu under root's more button and picks the item.
     */
    protected static void menu(View root, int itemId) {
        click(root, R.id.more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * The list's row at that position, scrolled into view.
     */
    protected static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Signs in through LoginActivity in the given language and returns the MainActivity that it
     * opens, once the home summary has loaded.
     */
    protected MainActivity signIn(String language) throws InterruptedException {
        LocaleHelper.setLocale(app, language);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.jalmetorId, ID);
        type(root, R.id.password, PASSWORD);
        click(root, R.id.proceed);
        waitUntil(login::isFinishing);
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        MainActivity main = mainController.get();
        waitUntil(() -> main.findViewById(R.id.linearPage).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * The fragment shown on top of the home page, once the looper has run its transaction.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T top(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
