/*
 * Runs a single-window browser on a GeckoView engine, whose built-in content-blocking extension
 * must be installed and set to its saved state before any page loads. onCreate builds the toolbar
 * and page view in code, opens the primary session on a runtime shared across activity instances,
 * and installs the extension. The install callback chains to installDelegates and
 * applyInitialState, which sets ready and loads lastUrl. navigate, toggle, toggleDesktop and the
 * menu all act on the primary session through shared flags such as ready, busy, enabled and
 * desktop. Extension popups and new tabs open as secondary sessions in full-screen dialogs, and
 * onDestroy dismisses and closes them.
 */
package com.renrilin.geckolab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

public class MainActivity extends Activity {
    /**
     * Static, so a recreated activity (for example after rotation) reuses the runtime built by the
     * first onCreate instead of creating another one.
     */
    static GeckoRuntime runtime;
    LinearLayout root, toolbar;
    GeckoView view;
    Button power;
    EditText address;
    TextView status;
    GeckoSession session;
    WebExtension extension;
    /**
     * Latest browser action reported for the primary session, or for no particular session; menu
     * item 4 clicks it to open the per-site panel, and it stays null until the extension first
     * reports one.
     */
    WebExtension.Action siteAction;
    /**
     * Held in a final field so the exact instance registered in onCreate is the one passed to
     * unregister in onDestroy.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener backgroundPreference =
        this::onBackgroundPreference;
    /**
     * Per-instance token passed to every BrowserSessionService attach, visible and detach call, so
     * each activity instance has its own identity there.
     */
    final Object backgroundOwner = new Object();
    /**
     * back mirrors onCanGoBack and full mirrors fullscreen state, both for the primary session
     * only. ready becomes true only after the extension state is applied and drops on a crash.
     * busy blocks overlapping toggles. enabled is the persisted filter state, desktop the page
     * mode of the current site, and destroyed is checked by async callbacks that may land after
     * onDestroy.
     */
    boolean visible, back, full, ready, busy, enabled = true, desktop, destroyed;
    SharedPreferences siteModes;
    /**
     * Sessions opened by openSecondary; each dismiss listener removes its own entry, and onDestroy
     * iterates over a copy because dismissing changes this list.
     */
    final ArrayList<GeckoSession> secondary = new ArrayList<>();
    final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Start page; it is replaced by saved instance state and then by every primary location
     * change.
     */
    String lastUrl = "https://m.youtube.com/";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Registers this instance before anything else, so later visible and detach calls refer to
        // a known owner.
        BrowserSessionService.attach(backgroundOwner);
        // backgroundSettings writes its keep-connection flag to this "shield" file, so the
        // listener sees that change; onBackgroundPreference ignores all other keys.
        getSharedPreferences("shield", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(backgroundPreference);
        // Asks for notification permission at most once: the "notification_asked" flag is saved
        // before the request, so a denial or a dismissed prompt never triggers another prompt on
        // later launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("notification_asked", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notification_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12);
        }
        // The filter defaults to on when no choice was ever stored.
        enabled = getPreferences(MODE_PRIVATE).getBoolean("enabled", true);
        if (saved != null) lastUrl = saved.getString("url", lastUrl);
        // Must run after lastUrl is restored, because the one-time migration seeds overrides from
        // it, and before desktopFor, which reads siteModes.
        initializeSiteModes();
        desktop = SiteModePolicy.desktopFor(lastUrl, siteModes.getAll());

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(11, 16, 23));
        setContentView(root);
        // Pads the root by the system window insets so the toolbar and page stay clear of the
        // status and navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setPadding(dp(10), dp(5), dp(10), dp(5));
        toolbar.setBackgroundColor(Color.rgb(11, 16, 23));
        root.addView(toolbar);

        LinearLayout identity = new LinearLayout(this);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(identity, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));

        TextView title = new TextView(this);
        title.setText("Renrilin Web Browser");
        title.setTextSize(12);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLetterSpacing(0f);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(Color.rgb(234, 241, 249));
        identity.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        status = new TextView(this);
        status.setTextSize(11);
        status.setTextColor(Color.rgb(106, 228, 190));
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        status.setText("Preparando protección…");
        // A fixed 108dp width makes long messages ellipsize; tapping the label opens a dialog with
        // its full text.
        identity.addView(status, new LinearLayout.LayoutParams(dp(108), LinearLayout.LayoutParams.MATCH_PARENT));
        status.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Estado del navegador")
            .setMessage(status.getText())
            .setPositiveButton("Cerrar", null)
            .show());

        address = new EditText(this);
        address.setTextColor(Color.rgb(234, 241, 249));
        address.setSingleLine(true);
        address.setTextSize(14);
        address.setHint("Buscar o escribir dirección");
        address.setHintTextColor(Color.rgb(135, 151, 170));
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setPadding(dp(15), 0, dp(15), 0);
        address.setBackground(surface(Color.rgb(21, 30, 41), Color.rgb(41, 55, 70), 14));

        // Single uniform toolbar row: navigation, address, page actions, menu.
        LinearLayout bar = new LinearLayout(this);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        barParams.topMargin = dp(4);
        toolbar.addView(bar, barParams);
        // Ignored until onCanGoBack has reported history for the primary session.
        compactButton(bar, "←", () -> { if (back) session.goBack(); }, 34);
        LinearLayout.LayoutParams flex = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        flex.setMargins(dp(3), 0, dp(3), 0);
        bar.addView(address, flex);
        address.setTextSize(13);
        address.setPadding(dp(10), 0, dp(10), 0);
        // Any editor action, whether the GO key or Enter, navigates; returning true consumes the
        // event.
        address.setOnEditorActionListener((v, id, e) -> {
            navigate(address.getText().toString());
            return true;
        });
        // Reload does nothing until the extension state has been applied.
        compactButton(bar, "↻", () -> { if (ready) session.reload(); }, 38);
        // The label stays "…" until showState or failure replaces it; taps go to toggle, which
        // itself refuses while not ready or busy.
        power = compactButton(bar, "…", this::toggle, 44);
        compactButton(bar, "⋮", this::menu, 34);

        view = new GeckoView(this);
        // Zero height with weight 1 lets the page take all vertical space left below the toolbar.
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        try {
            // Only the first instance in the process creates the runtime, with remote debugging
            // disabled.
            if (runtime == null) {
                runtime = GeckoRuntime.create(getApplicationContext(),
                    new GeckoRuntimeSettings.Builder()
                        .remoteDebuggingEnabled(false).build());
            }
            session = new GeckoSession();
            // Applies the user agent and viewport for the desktop flag just computed, before the
            // session opens, so the first load already uses the site's mode.
            configurePageMode();
            // With background keep-alive on, media is not suspended when the session goes
            // inactive, so playback can continue off-screen.
            boolean keepSessionAwake = BrowserSessionService.enabled(this);
            session.getSettings().setSuspendMediaWhenInactive(!keepSessionAwake);
            session.setPriorityHint(GeckoSession.PRIORITY_HIGH);
            // Delegates are attached before open; true marks this as the primary session, whose
            // events update the toolbar.
            setup(session, true);
            session.open(runtime);
            CarMediaService.connect(this);
            view.setSession(session);
            // Installs the extension bundled in the app assets under its fixed id. The callback
            // can arrive after the activity is gone, hence the destroyed check; on success it
            // chains delegate setup and then the saved on/off state.
            runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/ublock/", "uBlock0@raymondhill.net")
                .accept(installed -> {
                    if (destroyed) return;
                    extension = installed;
                    installDelegates();
                    applyInitialState();
                }, exception -> failure("No se pudo instalar uBlock Origin", exception));
        } catch (RuntimeException exception) {
            failure("No se pudo iniciar GeckoView", exception);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) is round(27.5) = 28 pixels.
     */
    int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle with a one-dp border; radius is given in dp and converted here.
     */
    GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Ripple in translucent mint (alpha 0x33) over a rounded surface with radius 13dp, with no
     * separate mask layer.
     */
    Drawable touchSurface(int fill, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x336AE4BE),
            surface(fill, stroke, 13), null);
    }

    /**
     * Each button gets weight 1, an equal share of the row, with minimum sizes and padding zeroed
     * so narrow widths are honoured. The three glyph labels get larger text, and the content
     * description is chosen from the label at creation; any other label, such as the initial "…",
     * gets the filter-toggle description, which stays even as the text later changes.
     */
    Button button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(text.equals("←") || text.equals("↻") || text.equals("⋮") ? 22 : 13);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(Color.rgb(221, 231, 242));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinimumHeight(0);
        b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setGravity(Gravity.CENTER);
        b.setBackground(touchSurface(Color.rgb(21, 30, 41), Color.rgb(41, 55, 70)));
        b.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(b, params);
        b.setOnClickListener(v -> action.run());
        b.setContentDescription(text.equals("←") ? "Atrás" :
            text.equals("↻") ? "Recargar página" :
            text.equals("⋮") ? "Menú" :
            text.equals("Ir") ? "Abrir dirección" :
            "Activar o desactivar uBlock Origin");
        return b;
    }

    /**
     * Swaps the equal-share layout for a fixed width with weight 0, so only the address field
     * flexes. The four compact buttons take 34+38+44+34 = 150dp plus 4dp of margins each, and the
     * address field gets whatever width remains.
     */
    Button compactButton(LinearLayout parent, String text, Runnable action, int widthDp) {
        Button b = button(parent, text, action);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) b.getLayoutParams();
        p.width = dp(widthDp);
        p.weight = 0f;
        p.setMargins(dp(2), 0, dp(2), 0);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Mint fill with dark text when the filter is on, dark orange tones when off; the status label
     * follows the same state.
     */
    void paintPower() {
        power.setTextColor(enabled ? Color.rgb(11, 36, 29) : Color.rgb(255, 189, 157));
        power.setBackground(touchSurface(
            enabled ? Color.rgb(106, 228, 190) : Color.rgb(50, 32, 29),
            enabled ? Color.rgb(106, 228, 190) : Color.rgb(108, 67, 51)));
        status.setTextColor(enabled ? Color.rgb(106, 228, 190) : Color.rgb(255, 189, 157));
    }

    /**
     * Shows only the exception's simple class name and asks for a restart; ready is left as it
     * was, so a startup failure keeps the browser locked.
     */
    void failure(String message, Throwable exception) {
        if (destroyed) return;
        status.setText(message + ": " + exception.getClass().getSimpleName()
            + ". Cierra y abre la app para reintentar.");
        power.setText("Error");
        status.setTextColor(Color.rgb(255, 156, 156));
    }
    /**
     * Must run again after every install, enable or disable, because each returns a new
     * WebExtension object whose delegates start empty. The action delegate is registered both on
     * the extension and for the primary session, and popups and new tabs get a fresh secondary
     * session that is handed back to the engine through the result.
     */
    void installDelegates() {
        WebExtension.ActionDelegate action = new WebExtension.ActionDelegate() {
            @Override public void onBrowserAction(WebExtension source, GeckoSession target, WebExtension.Action info) {
                // Actions aimed at secondary sessions are ignored, so siteAction always reflects
                // the primary page or a global action.
                if (target == null || target == session) siteAction = info;
            }
            @Override public GeckoResult<GeckoSession> onOpenPopup(WebExtension source, WebExtension.Action info) {
                return GeckoResult.fromValue(openSecondary(null, false));
            }

            @Override public GeckoResult<GeckoSession> onTogglePopup(WebExtension source, WebExtension.Action info) {
                return GeckoResult.fromValue(openSecondary(null, false));
            }
        };
        extension.setActionDelegate(action);
        session.getWebExtensionController().setActionDelegate(extension, action);
        extension.setTabDelegate(new WebExtension.TabDelegate() {
            @Override public GeckoResult<GeckoSession> onNewTab(WebExtension source, WebExtension.CreateTabDetails details) {
                return GeckoResult.fromValue(openSecondary(details.url, false));
            }
            // The options request opens the extension's options page in a secondary dialog.
            @Override public void onOpenOptionsPage(WebExtension source) { options(); }
        });
    }
    /**
     * Applies the saved on/off state before the first page loads. ready must be set before
     * navigate runs, or navigate would show the waiting toast and return without loading lastUrl.
     */
    void applyInitialState() {
        GeckoResult<WebExtension> operation = enabled
            ? runtime.getWebExtensionController().enable(extension, 1)
            : runtime.getWebExtensionController().disable(extension, 1);
        operation.accept(updated -> {
            if (destroyed) return;
            extension = updated;
            installDelegates();
            ready = true;
            showState();
            navigate(lastUrl);
        }, exception -> failure("No se pudo activar el filtro", exception));
    }

    void showState() {
        power.setText(enabled ? "ON" : "OFF");
        paintPower();
        status.setText("uBlock · " + (enabled ? "ON" : "OFF")
            + (desktop ? " · PC" : ""));
    }

    /**
     * target is captured before the async call so the completion stores the intended value, and
     * busy blocks a second tap meanwhile. On success the new state is persisted, the delegates are
     * re-registered on the returned object, and the page reloads to apply filtering. On failure
     * enabled is unchanged, so showState restores the previous label.
     */
    void toggle() {
        if (!ready || busy) return;
        final boolean target = !enabled;
        busy = true;
        power.setText("…");
        GeckoResult<WebExtension> operation = enabled
            ? runtime.getWebExtensionController().disable(extension, 1)
            : runtime.getWebExtensionController().enable(extension, 1);
        operation.accept(updated -> {
            if (destroyed) return;
            busy = false;
            extension = updated;
            enabled = target;
            getPreferences(MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
            installDelegates();
            showState();
            session.reload();
        }, exception -> {
            if (destroyed) return;
            busy = false;
            showState();
            Toast.makeText(this, "No se pudo cambiar el estado", Toast.LENGTH_LONG).show();
        });
    }

    void navigate(String raw) {
        if (!ready) {
            Toast.makeText(this, "Espera a que termine de iniciar uBlock", Toast.LENGTH_SHORT).show();
            return;
        }
        String destination = raw.trim();
        if (destination.isEmpty()) return;
        if (!destination.matches("(?i)^https?://.*")) {
            if (destination.matches("(?i)^[a-z][a-z0-9+.-]*:\\S*") || destination.startsWith("//")) {
                Toast.makeText(this, "Usa una URL HTTP/HTTPS", Toast.LENGTH_SHORT).show();
                return;
            }
            destination = (destination.contains(".") && !destination.contains(" "))
                ? "https://" + destination
                : "https://duckduckgo.com/?q=" + Uri.encode(destination);
        }
        // The page mode is chosen for the destination's site first; youtubeModeUrl then rewrites a
        // YouTube host to match that mode.
        applyPageMode(destination);
        destination = youtubeModeUrl(destination, desktop);
        lastUrl = destination;
        address.setText(destination);
        session.loadUri(destination);
        // Moves focus to the page and hides the keyboard opened by the address field.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(address.getWindowToken(), 0);
    }

    /**
     * Shared by primary and secondary sessions; the primary flag gates every toolbar, history,
     * fullscreen and status update, so secondary sessions never touch the main UI.
     */
    void setup(GeckoSession target, boolean primary) {
        target.setMediaSessionDelegate(CarMediaService.delegate(this));
        target.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public void onLocationChange(GeckoSession source, String url,
                    List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean fullScreen) {
                if (primary && url != null) {
                    lastUrl = url;
                    address.setText(url);
                    applyPageMode(url);
                }
            }
            @Override public void onCanGoBack(GeckoSession source, boolean value) { if (primary) back = value; }
            // Allows only http, https, about:blank and URLs under the extension's base URL; every
            // other scheme is denied. For primary loads that are not new-window targets, the
            // site's mode is applied before the request proceeds, so the load uses the right user
            // agent.
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession source, LoadRequest request) {
                String url = request.uri;
                boolean web = url.startsWith("https://") || url.startsWith("http://") || url.equals("about:blank");
                boolean module = extension != null && extension.metaData != null
                    && extension.metaData.baseUrl != null && url.startsWith(extension.metaData.baseUrl);
                if (primary && web && request.target != GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
                    applyPageMode(url);
                }
                return GeckoResult.fromValue((web || module) ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }
            @Override public GeckoResult<String> onLoadError(GeckoSession source, String uri, WebRequestError error) {
                // Only the status label changes here, showing the engine's numeric error code.
                if (primary) status.setText("Error de carga · " + error.code + ". Comprueba la red y recarga.");
                return null;
            }
            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession source, String uri) { return null; }
        });
        target.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            // Autoplay is always allowed. Every other permission is denied except protected-media
            // access from https pages, which asks the user; cancelling the dialog counts as a
            // denial.
            @Override public GeckoResult<Integer> onContentPermissionRequest(GeckoSession source, ContentPermission permission) {
                if (permission.permission == PERMISSION_AUTOPLAY_AUDIBLE
                        || permission.permission == PERMISSION_AUTOPLAY_INAUDIBLE) {
                    return GeckoResult.fromValue(ContentPermission.VALUE_ALLOW);
                }
                if (permission.permission != PERMISSION_MEDIA_KEY_SYSTEM_ACCESS || !permission.uri.startsWith("https://")) {
                    return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
                }
                GeckoResult<Integer> answer = new GeckoResult<>();
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Contenido protegido")
                    .setMessage(permission.uri + " solicita reproducir contenido DRM. ¿Permitir?")
                    .setPositiveButton("Permitir", (dialog, ignored) -> answer.complete(ContentPermission.VALUE_ALLOW))
                    .setNegativeButton("Denegar", (dialog, ignored) -> answer.complete(ContentPermission.VALUE_DENY))
                    .setOnCancelListener(dialog -> answer.complete(ContentPermission.VALUE_DENY))
                    .show();
                return answer;
            }
        });
        target.setContentDelegate(new GeckoSession.ContentDelegate() {
            // Fullscreen hides the toolbar and uses immersive sticky flags to hide the status and
            // navigation bars; leaving fullscreen clears all flags.
            @Override public void onFullScreen(GeckoSession source, boolean value) {
                if (!primary) return;
                full = value;
                toolbar.setVisibility(value ? View.GONE : View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(value
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
            }
            // Clearing ready stops navigate, toggle and reload from using the dead session.
            @Override public void onCrash(GeckoSession source) {
                if (primary) {
                    ready = false;
                    status.setText("El motor se cerró. Reinicia la app.");
                }
            }
        });
    }

    /**
     * The session gets its delegates before open and is tracked in both lists before the dialog is
     * shown. On dismiss the view releases the session, media handling is detached, and the session
     * is closed and removed; unless the activity is being destroyed, the primary tab is marked
     * active again.
     */
    GeckoSession openSecondary(String url, boolean navigate) {
        GeckoSession second = new GeckoSession();
        setup(second, false);
        secondary.add(second);
        Dialog dialog = new Dialog(this, R.style.RenrilinTheme);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(12), dp(12), dp(12), dp(12));
        container.setBackgroundColor(Color.rgb(11, 16, 23));
        Button close = new Button(this);
        close.setText("←  Volver al navegador");
        close.setAllCaps(false);
        close.setTextColor(Color.rgb(234, 241, 249));
        close.setBackground(touchSurface(Color.rgb(21, 30, 41), Color.rgb(41, 55, 70)));
        container.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        GeckoView secondView = new GeckoView(this);
        container.addView(secondView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(container);
        second.open(runtime);
        secondView.setSession(second);
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            secondView.releaseSession();
            CarMediaService.detach(second);
            second.close();
            secondary.remove(second);
            if (!destroyed) runtime.getWebExtensionController().setTabActive(session, true);
        });
        close.setOnClickListener(ignored -> dialog.dismiss());
        dialog.show();
        // The dialog fills the screen in both directions.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Only the options page passes navigate true; popup and tab sessions are returned
        // unloaded.
        if (navigate && url != null) second.loadUri(url);
        return second;
    }

    /**
     * Refuses until ready and the extension's metadata is available, then loads the options page
     * URL in a secondary dialog.
     */
    void options() {
        if (!ready || extension == null || extension.metaData == null) return;
        openSecondary(extension.metaData.optionsPageUrl, true);
    }

    /**
     * The handler matches items by position, 0 to 6, so reordering or inserting items in the array
     * means updating these indices too. The last item's label states what the desktop toggle will
     * do for the current site key.
     */
    void menu() {
        new AlertDialog.Builder(this)
            .setTitle("Renrilin Web Browser")
            .setItems(new String[]{"YouTube", "Spotify", "Panel real de uBlock / listas",
                    "Acerca de esta prueba", "uBlock: controles del sitio",
                    "Segundo plano / batería",
                    "Modo escritorio · " + (desktop ? "desactivar" : "activar")
                        + " para " + SiteModePolicy.siteKey(lastUrl)},
                (d, option) -> {
                    if (option == 6) toggleDesktop();
                    if (option == 5) backgroundSettings();
                    if (option == 4) {
                        if (siteAction != null) siteAction.click();
                        else Toast.makeText(this, "Espera a que esté disponible el panel del sitio",
                            Toast.LENGTH_SHORT).show();
                    }
                    if (option == 0) navigate("https://m.youtube.com/");
                    if (option == 1) navigate("https://open.spotify.com/");
                    if (option == 2) options();
                    if (option == 3) new AlertDialog.Builder(this)
                        .setTitle("Prueba de motor completo")
                        .setMessage("GeckoView 159 + uBlock Origin 1.75.2. App experimental independiente. Las listas se gestionan en el panel de uBlock. Sin recargas automáticas ni scripts de sonido anteriores. No incluye VPN DNS. El estado ON confirma extensión habilitada; no garantiza eliminar todos los anuncios. Falta probar reproducción, DRM y segundo plano en tu teléfono. uBlock Origin y Mozilla son proyectos independientes; Renrilin no está afiliado.")
                        .setPositiveButton("Cerrar", null).show();
                }).show();
    }

    /**
     * Sets the user agent and the viewport together; before the session exists this does nothing.
     */
    void configurePageMode() {
        if (session == null) return;
        session.getSettings().setUserAgentMode(desktop
            ? org.mozilla.geckoview.GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
            : org.mozilla.geckoview.GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
        session.getSettings().setViewportMode(desktop
            ? org.mozilla.geckoview.GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
            : org.mozilla.geckoview.GeckoSessionSettings.VIEWPORT_MODE_MOBILE);
    }

    String youtubeModeUrl(String url, boolean desktopMode) {
        try {
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost();
            if (!"https".equalsIgnoreCase(parsed.getScheme())
                    || parsed.getUserInfo() != null
                    || (parsed.getPort() != -1 && parsed.getPort() != 443)) {
                return url;
            }
            if ("youtube.com".equalsIgnoreCase(host)
                    || "www.youtube.com".equalsIgnoreCase(host)
                    || "m.youtube.com".equalsIgnoreCase(host)) {
                return parsed.buildUpon()
                    .encodedAuthority(desktopMode ? "www.youtube.com" : "m.youtube.com")
                    .build().toString();
            }
        } catch (Exception ignored) {
            return url;
        }
        return url;
    }

    /**
     * One-time migration guarded by "__migrated_v1": per-site overrides are seeded from the old
     * global "desktop" preference and the current URL, and are written in the same apply as the
     * flag.
     */
    void initializeSiteModes() {
        siteModes = getSharedPreferences("site_page_modes", MODE_PRIVATE);
        if (siteModes.getBoolean("__migrated_v1", false)) return;
        SharedPreferences.Editor editor = siteModes.edit();
        for (java.util.Map.Entry<String, Boolean> entry
                : SiteModePolicy.initialOverrides(lastUrl,
                getPreferences(MODE_PRIVATE).getBoolean("desktop", false))
                .entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        editor.putBoolean("__migrated_v1", true).apply();
    }

    /**
     * Does nothing for URLs without a site key and only reconfigures when the stored mode differs.
     * The label is left alone until ready, because the status still shows startup text before
     * then.
     */
    void applyPageMode(String url) {
        if (SiteModePolicy.siteKey(url).isEmpty()) return;
        boolean savedDesktop = SiteModePolicy.desktopFor(url, siteModes.getAll());
        if (savedDesktop == desktop) return;
        desktop = savedDesktop;
        configurePageMode();
        if (ready) showState();
    }

    /**
     * Flips the stored mode for the current site rather than the in-memory flag, and saves it as
     * that site's override. If the YouTube host rewrite changes the URL the page is navigated,
     * otherwise it is reloaded to apply the new user agent.
     */
    void toggleDesktop() {
        if (!ready || session == null) return;
        String sitePattern = SiteModePolicy.siteKey(lastUrl);
        if (sitePattern.isEmpty()) {
            Toast.makeText(this, "Abre primero un sitio web", Toast.LENGTH_SHORT).show();
            return;
        }
        desktop = !SiteModePolicy.desktopFor(lastUrl, siteModes.getAll());
        siteModes.edit().putBoolean(sitePattern, desktop).apply();
        configurePageMode();
        showState();
        String target = youtubeModeUrl(lastUrl, desktop);
        if (!target.equals(lastUrl)) navigate(target);
        else session.reload();
        Toast.makeText(this, "Guardado para " + sitePattern + ": modo "
            + (desktop ? "escritorio" : "móvil"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reacts only to the keep-connection key, and only while the primary session is open, by
     * syncing media suspension with the service's current state.
     */
    void onBackgroundPreference(SharedPreferences preferences, String key) {
        if (!"browser_keep_connection".equals(key) || destroyed
                || session == null || !session.isOpen()) return;
        boolean active = BrowserSessionService.enabled(this);
        session.getSettings().setSuspendMediaWhenInactive(!active);
    }

    /**
     * Turning keep-alive on writes the preference before starting the service; that write also
     * fires onBackgroundPreference. The settings button falls back to a toast when no settings
     * screen can handle the intent.
     */
    void backgroundSettings() {
        new AlertDialog.Builder(this)
            .setTitle("Segundo plano · Gecko Lab")
            .setMessage(BrowserSessionService.report(this)
                + "\n\nMantiene la sesión activa y puede aumentar el consumo de batería.")
            .setPositiveButton(BrowserSessionService.enabled(this) ? "Desactivar" : "Activar",
                (dialog, option) -> {
                    if (BrowserSessionService.enabled(this)) BrowserSessionService.disable(this);
                    else {
                        getSharedPreferences("shield", MODE_PRIVATE).edit()
                            .putBoolean("browser_keep_connection", true).apply();
                        BrowserSessionService.startFromVisibleActivity(this);
                    }
                    if (session != null) session.getSettings().setSuspendMediaWhenInactive(
                        !BrowserSessionService.enabled(this));
                })
            .setNeutralButton("Ajustes de batería", (dialog, option) -> {
                try {
                    startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(this, "Abre los ajustes de batería de Renrilin Web Browser",
                        Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("Cerrar", null)
            .show();
    }

    /**
     * Reports visibility to the service, then starts it from a visible activity.
     */
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        BrowserSessionService.visible(backgroundOwner, true);
        BrowserSessionService.startFromVisibleActivity(this);
    }
    /**
     * Visibility is cleared before the superclass call.
     */
    @Override protected void onPause() {
        visible = false;
        BrowserSessionService.visible(backgroundOwner, false);
        super.onPause();
    }
    /**
     * Back first leaves fullscreen, then goes back in history, and only then closes the activity.
     */
    @Override public void onBackPressed() {
        if (full) session.exitFullScreen();
        else if (back) session.goBack();
        else super.onBackPressed();
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("url", lastUrl);
        super.onSaveInstanceState(state);
    }
    /**
     * destroyed is set first so async callbacks still pending return early. Dismissing each dialog
     * runs its listener, which closes its session and removes it from both lists, hence the
     * copies. Extension delegates are cleared, and any remaining secondary sessions and the
     * primary session are detached and closed before the superclass call.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        getSharedPreferences("shield", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(backgroundPreference);
        BrowserSessionService.detach(this, backgroundOwner);
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        if (extension != null) {
            extension.setTabDelegate(null);
            extension.setActionDelegate(null);
        }
        view.releaseSession();
        for (GeckoSession item : new ArrayList<>(secondary)) {
            CarMediaService.detach(item);
            item.close();
        }
        secondary.clear();
        if (session != null) {
            CarMediaService.detach(session);
            session.close();
        }
        super.onDestroy();
    }
}
