package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import com.mivorio.dev712412.app759186.stub.LocalAudioServer;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the app under Robolectric: starts the launcher from the manifest,
 * starts the activities and services the app asks for, hands bound services their binders, and
 * taps what a person would tap. Used by the start command (StartApp) and the tests.
 */
public class AppHost {
    /** Length Robolectric's media player gives every data source. */
    public static final int MEDIA_LENGTH_MS = 30000;

    public final Application app;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Intents for other apps, in the order the app sent them. */
    public final List<Intent> handedOff = new ArrayList<>();
    public Menu menu;

    public AppHost(Application app) {
        this.app = app;
        resetLocalBroadcasts();
        startServer();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0));
        bindAppServices();
    }

    /**
     * The support library's LocalBroadcastManager outlives Robolectric's reset of the app:
     * receivers of an earlier run's activities and services would still answer.
     */
    static void resetLocalBroadcasts() {
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static LocalAudioServer server;

    /** Starts the stand-in for the stream and download hosts the app's track URLs name, once. */
    private static synchronized void startServer() {
        if (server == null) {
            try {
                server = LocalAudioServer.start(LocalAudioServer.PORT);
            } catch (IOException alreadyRunning) {
                System.out.println("[stand-in server: port " + LocalAudioServer.PORT + " is taken: " + alreadyRunning + "]");
            }
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app, info.activityInfo.name));
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Presses Back as a device does: a showing dialog gets it first, else the top activity; when
     * the activity finishes, the one below comes back.
     */
    public void back() {
        Dialog dialog = shownDialog();
        Window.Callback target = dialog != null ? dialog : top();
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        if (dialog != null || !top().isFinishing()) {
            return;
        }
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().start().resume();
        }
        settle();
    }

    /** The top screen's WebView, or null. */
    public WebView webView() {
        return (WebView) top().findViewById(R.id.webView1);
    }

    /**
     * Follows a link of the page shown, as a tap on it would: the screen's WebViewClient gets it,
     * and the WebView loads it if the client lets it through. Robolectric's WebView keeps no
     * history of its own, so the first page and each page followed go into it here.
     */
    public void followLink(String href) {
        WebView webView = webView();
        // java.net.URI drops the empty authority of file:///
        String url = java.net.URI.create(webView.getUrl()).resolve(href).toString().replaceFirst("^file:/+", "file:///");
        ShadowWebView shadow = Shadows.shadowOf(webView);
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            if (webView.copyBackForwardList().getSize() == 0) {
                shadow.pushEntryToHistory(webView.getUrl());
            }
            shadow.pushEntryToHistory(url);
        }
        settle();
    }

    /**
     * Creates every service of the manifest once and gives bindService calls for it, with any of
     * the actions its class names, that service's binder.
     */
    private void bindAppServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return;
            }
            ShadowApplication shadowApp = Shadows.shadowOf(app);
            for (ServiceInfo serviceInfo : info.services) {
                Class<?> type = Class.forName(serviceInfo.name);
                if (android.app.IntentService.class.isAssignableFrom(type)) {
                    continue; // started only, never bound
                }
                ComponentName component = new ComponentName(app, serviceInfo.name);
                List<Intent> intents = new ArrayList<>();
                intents.add(new Intent().setComponent(component));
                for (Field field : type.getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                            && String.valueOf(field.get(null)).contains(".action.")) {
                        intents.add(new Intent((String) field.get(null)).setComponent(component));
                    }
                }
                Service service = service(component).get();
                IBinder binder = service.onBind(intents.get(0));
                if (binder != null) {
                    for (Intent intent : intents) {
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> service(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /**
     * Runs the main looper and hands started services and activities on until nothing more
     * happens.
     */
    public void settle() {
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            Intent serviceIntent = shadowApp.getNextStartedService();
            if (serviceIntent != null && serviceIntent.getComponent() != null
                    && serviceIntent.getComponent().getPackageName().equals(app.getPackageName())) {
                service(serviceIntent.getComponent()).withIntent(serviceIntent).startCommand(0, ++startId);
                continue;
            }
            Intent next = stack.isEmpty() ? null : Shadows.shadowOf(top()).getNextStartedActivity();
            if (next == null) {
                return;
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
                return;
            }
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                grantRequestedPermissions();
                continue;
            }
            handedOff.add(next);
            System.out.println("[hands off to another app: " + next + (next.getData() != null ? " " + next.getDataString() : "")
                    + (next.hasExtra(Intent.EXTRA_TEXT) ? " text: " + next.getStringExtra(Intent.EXTRA_TEXT) : "") + "]");
        }
    }

    /** Answers the top activity's permission request as a person tapping "Allow" would. */
    private void grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(top()).getLastRequestedPermission();
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        System.out.println("[allows " + java.util.Arrays.toString(request.requestedPermissions) + "]");
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets time pass: background work runs and the main looper's clock moves. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The top activity's options menu, as the action bar would build it. */
    public Menu optionsMenu() {
        Activity activity = top();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window a person sees: a showing dialog, or the top activity. */
    public View window() {
        Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** @return the texts the screen shows, one a line, with the options menu's titles last */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(window(), texts);
        if (shownDialog() == null) {
            Menu options = optionsMenu();
            for (int i = 0; i < options.size(); i++) {
                if (options.getItem(i).isVisible()) {
                    texts.add("[menu] " + options.getItem(i).getTitle());
                }
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Taps the view showing {@code text} (a list row, a button, a dialog's item), or else the
     * options-menu item with that title; with {@code longPress}, presses the view long.
     */
    public void tap(String text, boolean longPress) {
        View view = find(window(), text);
        if (view == null) {
            view = scrollTo(window(), text);
        }
        if (view != null) {
            View target = view;
            while (target != null && !(longPress ? target.isLongClickable() : target.isClickable())
                    && !(target.getParent() instanceof AdapterView)) {
                target = target.getParent() instanceof View ? (View) target.getParent() : null;
            }
            if (target == null) {
                target = view;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            } else if (longPress) {
                target.performLongClick();
            } else {
                target.performClick();
            }
            settle();
            return;
        }
        Menu options = menu != null && shownDialog() == null ? menu : optionsMenu();
        MenuItem item = findItem(options, text);
        if (item == null) {
            throw new IllegalArgumentException("Nothing shows \"" + text + "\": " + texts());
        }
        top().onOptionsItemSelected(item);
        settle();
    }

    private static MenuItem findItem(Menu options, String text) {
        for (int i = 0; i < options.size(); i++) {
            MenuItem item = options.getItem(i);
            if (text.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), text);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Scrolls the screen's lists row by row until a row shows {@code text}. */
    private static View scrollTo(View view, String text) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = find(list, text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollTo(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws what the screen shows into a PNG file. */
    public File savePng(File file) throws Exception {
        View root = window();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
