/*
 * Builds an ad view that shows either a full-size image or an icon row with two text lines, an
 * action icon, a progress spinner and a signature. Every picture is loaded synchronously from a
 * URL. The constructor lays out all child views once. setImageView or setIconView then fills one
 * layout and hides the other, and setImageLink or setIconLink attaches click handling that opens
 * the link with an ACTION_VIEW intent or an AdOverlay dialog. The context, density, action icon
 * and progress bar are static, so every instance shares the ones set by the latest constructor. An
 * AdProxy attached through setEventStatus makes the view clickable, and onFailure restores the
 * cached view.
 */
package zentemex.ad.sdk.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdContainer extends RelativeLayout
  implements AdProxy.FailureCallback
{

    static 
    {
        Log.d("AdContainer", "Activate AdContainer");
    }

    private static final String _TAG = "AdContainer";
    public static final String IMAGE_PATH = "res/grab.jpg";
    /**
     * Holds the last Intent built by a "nomal" click handler; each such click replaces it.
     */
    public static Intent intent;
    /**
     * Static, so each new container replaces the bar that earlier containers' click handlers and
     * setProgressbarVisibility reach.
     */
    private static ProgressBar mProgressbar;
    private static ImageView action_icon;
    private RelativeLayout image_view;
    private ImageView image_layout;
    private RelativeLayout icon_layout;
    private TextView upper_icon_text;
    private TextView lower_icon_text;
    private ImageView icon_image;
    private ImageView gradation_image;
    private ImageView gradation_bg;
    private TextView signature_view;
    /**
     * Records which layout was shown last, "image" or "icon".
     */
    private String layoutmode;
    private ProgressDialog mSpinner;
    /**
     * Set by performAdClick; while true, setPressed ignores press requests until swapProgressBar
     * clears it.
     */
    private boolean pressLocked;
    private static Context context;
    /**
     * Density scale from the latest container's resources, or -1 before any container exists;
     * turns dp into pixels, e.g. 48 dp at density 2.0 gives 96 px.
     */
    private static float mdensity;
    /**
     * Uptime in ms of the first draw, or -1 before it.
     */
    private Long last_update_millis;
    private ProgressBar progressbar;
    /**
     * The last view passed to setView; a repeat call with the same view is ignored.
     */
    private View cachedView;
    private LinearLayout gradation_layout;
    protected AdProxy mAdproxy;
    private final int WC;
    private final int FP;
    private final MasAdView mAdview;

    static {
        mdensity = -1F;
    }

    public AdContainer(AdProxy adproxy, Context context, MasAdView ad) {
        super(context);
        last_update_millis = Long.valueOf(-1L);
        WC = LayoutParams.WRAP_CONTENT;
        FP = LayoutParams.MATCH_PARENT;
        AdContainer.context = context;
        Log.d(_TAG, "AdContainer Construct");
        mAdview = ad;
        setId(1);
        // Overwrites the static density that all containers read.
        mdensity = getResources().getDisplayMetrics().density;
        Drawable criteria = context.getResources().getDrawable(android.R.drawable.list_selector_background);
        setBackgroundDrawable(criteria);
        // Icon squares are 48 dp, e.g. 72 px at density 1.5; the icon padding is 5 dp and the
        // spinner padding 8 dp.
        int mainIconHeight = (int)(48F * mdensity);
        int padding = (int)(5F * mdensity);
        int progressPadding = (int)(8F * mdensity);
        // The screen width sizes the right gradation image so the strip spans the whole row.
        int screenWidth = MasAdManager.getScreenWidth(context);
        MasAdManager.getScreenHeight(context);
        android.widget.RelativeLayout.LayoutParams parent0 = new android.widget.RelativeLayout.LayoutParams(FP, FP);
        image_layout = new ImageView(context);
        image_layout.setScaleType(ImageView.ScaleType.FIT_XY);
        icon_layout = new RelativeLayout(context);
        icon_layout.setBackgroundColor(mAdview.getBackgroundColor());
        android.widget.RelativeLayout.LayoutParams img = new android.widget.RelativeLayout.LayoutParams(mainIconHeight, mainIconHeight);
        icon_image = new ImageView(context);
        icon_image.setScaleType(ImageView.ScaleType.FIT_XY);
        icon_image.setPadding(padding, padding, padding, padding);
        icon_image.setId(10);
        icon_layout.addView(icon_image, img);
        Bitmap gradation_s = null;
        Bitmap gradation_t = null;
        // Background color code 2 selects the _w_ gradation pair and any other code selects the
        // _b_ pair.
        if (mAdview.getBackgroundColor() == 2) {
            // Class loader resources go through the URL overload of getImageBitmap, which opens
            // them as jar entries.
            gradation_s = getImageBitmap(getClass().getClassLoader().getResource(
                    "zentemex/ad/sdk/android/images/gradation_w_alpha_left.png"));
            gradation_t = getImageBitmap(getClass().getClassLoader().getResource(
                    "zentemex/ad/sdk/android/images/gradation_w_alpha_right.png"));
        } else {
            gradation_s = getImageBitmap(getClass().getClassLoader().getResource(
                    "zentemex/ad/sdk/android/images/gradation_b_alpha_left.png"));
            gradation_t = getImageBitmap(getClass().getClassLoader().getResource(
                    "zentemex/ad/sdk/android/images/gradation_b_alpha_right.png"));
        }
        // The left image is one icon square wide and the right one is screen-wide, and together
        // they form a horizontal strip behind the icon row.
        gradation_layout = new LinearLayout(context);
        gradation_layout.setOrientation(LinearLayout.HORIZONTAL);
        gradation_image = new ImageView(context);
        gradation_image.setImageBitmap(gradation_s);
        gradation_image.setScaleType(ImageView.ScaleType.FIT_XY);
        gradation_image.setLayoutParams(new android.widget.Gallery.LayoutParams(mainIconHeight, mainIconHeight));
        gradation_bg = new ImageView(context);
        gradation_bg.setImageBitmap(gradation_t);
        gradation_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        gradation_bg.setLayoutParams(new android.widget.Gallery.LayoutParams(screenWidth, FP));
        gradation_layout.addView(gradation_image);
        gradation_layout.addView(gradation_bg);
        icon_layout.addView(gradation_layout);
        android.widget.RelativeLayout.LayoutParams progress = new android.widget.RelativeLayout.LayoutParams(mainIconHeight, mainIconHeight);
        // The progress bar and the action icon share the same 48 dp square at the parent's right
        // edge.
        progress.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mProgressbar = new ProgressBar(context);
        mProgressbar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
        // Max 2 with progress 1 only matter in determinate mode; the bar stays hidden until a
        // click shows it.
        mProgressbar.setMax(2);
        mProgressbar.incrementProgressBy(1);
        mProgressbar.setVisibility(View.INVISIBLE);
        icon_layout.addView(mProgressbar, progress);
        android.widget.RelativeLayout.LayoutParams actionicon = new android.widget.RelativeLayout.LayoutParams(mainIconHeight, mainIconHeight);
        actionicon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        action_icon = new ImageView(context);
        action_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        action_icon.setPadding(padding, padding, padding, padding);
        action_icon.setId(13);
        // Added after the progress bar at the same spot, so the icon draws above the spinner.
        icon_layout.addView(action_icon, actionicon);
        android.widget.RelativeLayout.LayoutParams text_u = new android.widget.RelativeLayout.LayoutParams(FP, WC);
        android.widget.RelativeLayout.LayoutParams text_p = new android.widget.RelativeLayout.LayoutParams(FP, WC);
        // The negative bottom margins pull the two text lines and the signature closer together.
        // The ids 10, 11 and 12 of the icon and the two text lines anchor these rules.
        text_u.setMargins(0, (int)(5F * mdensity), 0, -(int)(3F * mdensity));
        text_u.addRule(RelativeLayout.RIGHT_OF, 10);
        text_p.addRule(RelativeLayout.RIGHT_OF, 10);
        text_p.addRule(RelativeLayout.BELOW, 11);
        text_p.setMargins(0, 0, 0, -(int)(5F * mdensity));
        upper_icon_text = new TextView(context);
        upper_icon_text.setId(11);
        upper_icon_text.setTextColor(mAdview.getPrimaryTextColor());
        lower_icon_text = new TextView(context);
        lower_icon_text.setId(12);
        lower_icon_text.setTextColor(mAdview.getSecondaryTextColor());
        icon_layout.addView(upper_icon_text, text_u);
        icon_layout.addView(lower_icon_text, text_p);
        android.widget.RelativeLayout.LayoutParams sign = new android.widget.RelativeLayout.LayoutParams(WC, WC);
        // The signature sits below the lower text line, against the right edge.
        sign.addRule(RelativeLayout.BELOW, 12);
        sign.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        signature_view = new TextView(context);
        signature_view.setTextSize(10F);
        signature_view.setText("Ads by Acme Media");
        // Codes 1 and 2 choose grey shades; any other code keeps the TextView default color.
        if (mAdview.getBackgroundColor() == 1) {
            signature_view.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        } else if (mAdview.getBackgroundColor() == 2) {
            signature_view.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        }
        icon_layout.addView(signature_view, sign);
        addView(icon_layout);
        // Added last, so the image layer draws over the icon row whenever both are visible.
        addView(image_layout, parent0);
        // The container starts unclickable until an AdProxy is attached.
        setEventStatus(null);
    }

    /**
     * A non-null proxy is registered with this container and makes it focusable and clickable.
     * Null only turns clicks off and leaves focusability unchanged.
     */
    final void setEventStatus(AdProxy adproxy) {
        mAdproxy = adproxy;
        if (adproxy == null) {
            setClickable(false);
            return;
        } else {
            adproxy.setAdContainer(this);
            setFocusable(true);
            setClickable(true);
            return;
        }
    }

    /**
     * Returns -1 before any container has been built.
     */
    static float getDensity() {
        return mdensity;
    }

    /**
     * Only VISIBLE and INVISIBLE are applied; any other value is ignored. These static
     * calls reach the views of the last container constructed.
     */
    protected static void setActionIconVisibility(int condition) {
        if (condition == View.VISIBLE)
            action_icon.setVisibility(View.VISIBLE);
        else
            if (condition == View.INVISIBLE)
            action_icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Follows the same rule as setActionIconVisibility: GONE or any other value leaves the bar
     * unchanged.
     */
    protected static void setProgressbarVisibility(int condition) {
        if (condition == View.VISIBLE)
            mProgressbar.setVisibility(View.VISIBLE);
        else
            if (condition == View.INVISIBLE)
            mProgressbar.setVisibility(View.INVISIBLE);
    }

    /**
     * The download blocks the calling thread. If it fails, src is null and the image view is shown
     * empty while the icon row is hidden.
     */
    public void setImageView(String url) {
        Drawable src = ImageOperations(getContext(),
                url, "ad.png");
        image_layout.setImageDrawable(src);
        icon_layout.setVisibility(ImageView.INVISIBLE);
        image_layout.setVisibility(ImageView.VISIBLE);
        layoutmode = "image";
        invalidate();
    }

    /**
     * The touch listener only moves focus on ACTION_DOWN and returns false, so the click listener
     * still receives the tap.
     */
    public void setImageLink(final String url, final String mode) {
        image_layout.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        image_layout.requestFocusFromTouch();
                        break;
                }
                return false;
            }
        });
        image_layout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // The image stays unclickable for 1000 ms so repeated taps open the link once; the
                // delayed runnable re-enables it.
                image_layout.setClickable(false);
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {

                    public void run() {
                        // Mode "nomal" opens the URL through the static context, "overlay" shows
                        // an AdOverlay dialog, and any other mode does nothing.
                        if (mode.equals("nomal")) {
                            Uri uri = Uri.parse(url);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } else if (mode.equals("overlay")) {
                            AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
                            builder.create().show();
                        }
                    }
                });
                mHandler.postDelayed(new Runnable() {

                    public void run() {
                        image_layout.setClickable(true);
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Both icons are downloaded synchronously. With both present, the signature is padded 48 dp to
     * clear the action icon. With only one, that one becomes the main icon and the action icon is
     * hidden. The spinner padding then grows to 14 dp, leaving 48 - 28 = 20 dp of spinner. With
     * neither, the icon views keep their earlier content.
     */
    public void setIconView(String txt1, String txt2, String url, String act_url) {
        upper_icon_text.setTextSize(12F);
        lower_icon_text.setTextSize(12F);
        upper_icon_text.setText(txt1);
        lower_icon_text.setText(txt2);
        Drawable uIcon = ImageOperations(getContext(), url, "ad.png");
        Drawable aIcon = ImageOperations(getContext(), act_url, "ai.png");
        if (uIcon != null && aIcon != null) {
            icon_image.setImageDrawable(uIcon);
            action_icon.setImageDrawable(aIcon);
            signature_view.setPadding(0, 0, (int) (48F * mdensity), 0);
        } else {
            if (uIcon != null && aIcon == null) {
                icon_image.setImageDrawable(uIcon);
                action_icon.setVisibility(ImageView.INVISIBLE);
                int progressPadding = (int) (mdensity * 14F);
                mProgressbar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
                signature_view.setPadding(0, 0, (int) (mdensity * 8F), 0);
            } else if (uIcon == null && aIcon != null) {
                icon_image.setImageDrawable(aIcon);
                action_icon.setVisibility(ImageView.INVISIBLE);
                int progressPadding = (int) (mdensity * 14F);
                mProgressbar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
                signature_view.setPadding(0, 0, (int) (mdensity * 8F), 0);
            }
        }

        image_layout.setVisibility(ImageView.INVISIBLE);
        icon_layout.setVisibility(ImageView.VISIBLE);
        layoutmode = "icon";
        invalidate();
    }

    public void setIconLink(final String url, final String mode) {
        icon_layout.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        icon_layout.requestFocusFromTouch();
                        break;
                }
                return false;
            }
        });
        icon_layout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                icon_layout.setClickable(false);
                // With the action icon showing, the sequence runs as follows. The icon shrinks
                // from 1.2x to nothing over 500 ms. The spinner appears at 600 ms and the link
                // opens at 1000 ms. At 2000 ms the spinner hides, the icon returns and clicks are
                // re-enabled.
                if (action_icon.getVisibility() == ImageView.VISIBLE) {
                    Animation action = new ScaleAnimation(1.2F, 0.0F, 1.2F, 0.0F,
                            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    action.setDuration(500L);
                    action_icon.startAnimation(action);
                    action_icon.setVisibility(ImageView.INVISIBLE);
                    // The Handler binds to the looper of the thread running onClick, so every step
                    // below runs on the UI thread in time order.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {

                        public void run() {
                            mProgressbar.setVisibility(View.VISIBLE);
                        }
                    }, 600L);
                    mHandler.postDelayed(new Runnable() {

                        public void run() {
                            if (mode.equals("nomal")) {
                                Uri uri = Uri.parse(url);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } else if (mode.equals("overlay")) {
                                AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
                                builder.create().show();
                            }
                        }
                    }, 1000L);
                    mHandler.postDelayed(new Runnable() {

                        public void run() {
                            mProgressbar.setVisibility(View.INVISIBLE);
                            action_icon.setVisibility(View.VISIBLE);
                            icon_layout.setClickable(true);
                        }
                    }, 2000L);
                } else {
                    // Without an action icon, the spinner shows at once, the link opens at 500 ms,
                    // and at 1000 ms the spinner hides and clicks return.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {

                        public void run() {
                            mProgressbar.setVisibility(View.VISIBLE);
                        }
                    });
                    mHandler.postDelayed(new Runnable() {

                        public void run() {
                            if (mode.equals("nomal")) {
                                Uri uri = Uri.parse(url);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } else if (mode.equals("overlay")) {
                                AdOverlay.Builder builder = new AdOverlay.Builder(getContext(), url);
                                builder.create().show();
                            }
                        }
                    }, 500L);
                    mHandler.postDelayed(new Runnable() {

                        public void run() {
                            mProgressbar.setVisibility(View.INVISIBLE);
                            icon_layout.setClickable(true);
                        }
                    }, 1000L);
                }
            }
        });
    }

    /**
     * Stores the view and creates a fresh indeterminate progress bar with id 2, hidden, using the
     * given layout params if any. Only the bar is posted for addition; localview itself is not
     * added here. A null view or the same view as last time is ignored.
     */
    public void setView(View localview, android.widget.RelativeLayout.LayoutParams layoutparam) {
        Log.d(_TAG, "setView");
        if (localview != null && localview != cachedView) {
            cachedView = localview;
            progressbar = new ProgressBar(getContext());
            progressbar.setIndeterminate(true);
            progressbar.setId(2);
            if (layoutparam != null)
                progressbar.setLayoutParams(layoutparam);
            progressbar.setVisibility(View.INVISIBLE);
            Log.d(_TAG, "Loading");
            // The task holds the container through a weak reference, so a pending post does not
            // keep a discarded container alive.
            post(new loading(this));
        } else {
            Log.d(_TAG, "return");
        }
    }

    /**
     * When the view is pressed or focused, drawing is clipped 3 px in from each edge; a 320x50
     * view draws only within (3,3)-(317,47).
     */
    @Override
    protected final void onDraw(Canvas paramCanvas) {
        Log.d(_TAG, "OnDraw:" + paramCanvas);
        if (isPressed() || isFocused())
            paramCanvas.clipRect(3, 3, getWidth() - 3, getHeight() - 3);
        super.onDraw(paramCanvas);
        // The first draw sets the timestamp that getElapsedSinceUpdate counts from; later draws
        // leave it.
        if (last_update_millis.longValue() == -1L)
            last_update_millis = Long.valueOf(SystemClock.uptimeMillis());
    }

    protected final AdProxy getAdProxyInstance() {
        return mAdproxy;
    }

    /**
     * Acts only when a proxy is attached and the view is pressed. It releases the press, locks
     * further presses until swapProgressBar, and forwards the click to the MasAdView.
     */
    private void performAdClick() {
        Log.d(_TAG, "performAdClick");
        if (mAdproxy == null || !isPressed())
            return;
        setPressed(false);
        if (!pressLocked)
            pressLocked = true;
        if (mAdview != null)
            mAdview.performClick();
    }

    /**
     * Posts the restore so that swapProgressBar runs on the view's thread, with the container held
     * weakly.
     */
    @Override
    public void onFailure() {
        post(new SwapProgressTask(this));
    }

    /**
     * Press requests are dropped while locked, but releases still pass, and a call that matches
     * the current state returns early. On a real change, if AdProxy holds an intent, that activity
     * is started before the state changes, on release as well as on press.
     */
    @Override
    public final void setPressed(boolean flag) {
        if (pressLocked && flag)
            return;
        if (isPressed() == flag)
            return;
        if (AdProxy.intent != null)
            getContext().startActivity(AdProxy.intent);
        super.setPressed(flag);
        invalidate();
    }

    /**
     * Clears the press lock, hides the progress bar created by setView and shows the cached view
     * again.
     */
    protected final void swapProgressBar() {
        Log.d(_TAG, "SwapProgress");
        pressLocked = false;
        if (progressbar != null)
            progressbar.setVisibility(View.INVISIBLE);
        if (cachedView != null)
            cachedView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the ms since the first draw. It returns 0 before that draw, when the clock reads
     * before the stamp, or past 10,000,000 ms (about 2.8 hours). A stamp of 5,000 and a current
     * time of 12,500 give 7,500.
     */
    public final long getElapsedSinceUpdate() {
        long l2 = SystemClock.uptimeMillis();
        long l1 = l2 - last_update_millis.longValue();
        if (last_update_millis.longValue() < 0L || l1 < 0L
                || l1 > 10000000L)
            l1 = 0L;
        return l1;
    }

    /**
     * Static accessor so other code in the package can reach a container's MasAdView.
     */
    static MasAdView getAdView(AdContainer adcontainer) {
        return adcontainer.mAdview;
    }

    /**
     * URL.getContent lets the protocol's content handler choose the result type; ImageOperations
     * casts the result to InputStream.
     */
    public Object fetch(String address) throws MalformedURLException, IOException
    {
        URL url = new URL(address);
        Object content = url.getContent();
        Log.d(_TAG, "fetching:" + address);
        return content;
    }

    /**
     * Returns null when the URL is malformed or reading fails; the stack trace is printed and the
     * error is not rethrown.
     */
    private Drawable ImageOperations(Context ctx, String url, String saveFilename) {
        Drawable d = null;
        try {
            InputStream is = (InputStream) this.fetch(url);
            d = Drawable.createFromStream(is, "src");
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Returns the context stored by the most recently constructed container.
     */
    public static Context getAdContext() {
        Log.d(_TAG, "context:" + context.toString() );
        return context;
    }

    /**
     * Opens an HTTP connection, buffers up to 1 MiB and decodes a bitmap. Returns null on a
     * malformed URL or an IO error, and also when decodeStream cannot decode the data.
     */
    public Bitmap getImageBitmap(String url) {
        Bitmap tmp_bm = null;
        try {
            URL imageURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(),
                    1024 * 1024);
            BitmapFactory.Options options = new BitmapFactory.Options();
            tmp_bm = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmp_bm;
    }
    
    /**
     * Decodes the same way, but the URL must open as a JarURLConnection, as class path resources
     * packed in a jar do.
     */
    public Bitmap getImageBitmap(URL url) {
        Bitmap tmp_bm = null;
        try {
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(),
                    1024 * 1024);
            BitmapFactory.Options options = new BitmapFactory.Options();
            tmp_bm = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmp_bm;
    }

    /**
     * When run, adds the container's current progress bar as a child. Any exception, such as the
     * bar already having a parent, is logged.
     */
    private static class loading implements Runnable {

        private WeakReference<AdContainer> adRef;

        public final void run() {
            Log.d(_TAG, "Running Progress");
            try {
                AdContainer adc = adRef.get();
                if (adc != null)
                    adc.addView(adc.progressbar);
            } catch (Exception exception) {
                Log.e(_TAG, "exception caught in AdContainer post run(), " + exception.getMessage());
            }
        }

        public loading(AdContainer adcontainer) {
            Log.d(_TAG, "Loading Construct");
            adRef = new WeakReference<AdContainer>(adcontainer);
        }
    }

    /**
     * Runs swapProgressBar only if the container is still reachable, and silently drops any
     * exception.
     */
    private static class SwapProgressTask implements Runnable {

        private WeakReference<AdContainer> adRef;

        public final void run() {
            Log.d(_TAG, "Running SwapProgress");
            try {
                AdContainer adcontainer = adRef.get();
                if (adcontainer == null)
                    return;
                adcontainer.swapProgressBar();
            } catch (Exception exception) {
            }
        }

        public SwapProgressTask(AdContainer adcontainer) {
            adRef = new WeakReference<AdContainer>(adcontainer);
        }
    }
}
