/*
 * Process-wide singleton that owns one PopUpsViewComponent plus the activity and root layout the
 * component draws into. init must store the activity and layout before createViewComponent,
 * setLayout and showComponent are used, because the component builds its views from them. Most
 * calls are forwarded to the component, and errors go to PopUpsBridgeClass.OnErrorMessage as
 * PopUpsError codes. destroy tears down the component and the progress dialog and clears the
 * activity, so init has to run again before reuse.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;

public class PopUpsManager {
    /**
     * Error codes reported to the bridge and returned from showComponent; getCode gives the int
     * that is sent across.
     */
    public enum PopUpsError {

        E_UNDEFINED(-1),
        E_SUCCESSFUL(0),
        E_FILE_NOT_VALID(1),
        E_FILE_DOWNLONDING(2),
        E_FILE_DOWNLOND_FAILED( 3),
        E_BRIDGE_CLASS_NEVER_INIT( 4),
        E_UNZIP_FAILED( 5),
        E_FAILED_TO_CREATE_WEBVIEW( 6);

        private final int code;

        private PopUpsError(int Value) {
            code = Value;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * View states whose int codes getViewState and the bridge notifications use.
     */
    public enum ViewState {
        E_VS_UNDEFINED(-1),
        E_VS_NOT_DOWNLOAD(0),
        E_VS_INVISIBLE(1),
        E_VS_VISIBLE(2);

        private final int code;

        private ViewState(int Value) {
            code = Value;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Created on first call and kept for the process lifetime; handleBackKey and IsPopupShow read
     * the field directly and treat null as no popup.
     */
    public static PopUpsManager GetInstance() {
        if (instance == null) {
            instance = new PopUpsManager();
        }

        return instance;
    }

    /**
     * Returns true once a new component is stored; each call replaces any earlier component, so
     * its flags start fresh.
     */
    public boolean createViewComponent() {
        viewComponent = new PopUpsViewComponent(this);
        return viewComponent != null;
    }

    /**
     * Needs createViewComponent first, since it dereferences the component; the rectangle only
     * takes effect when the web view is next created.
     */
    public void setLayout(int posX, int posY, int width, int height)
    {
        getComponent().setLayout(posX, posY, width, height);
    }

    /**
     * With no component, E_FAILED_TO_CREATE_WEBVIEW is both reported through the bridge and
     * returned; otherwise the component's own result is returned.
     */
    public PopUpsError showComponent(boolean isShow, String filePath, String customQueryString) {
        PopUpsError error = PopUpsError.E_UNDEFINED;

        if (getComponent() == null) {
            reportError(PopUpsError.E_FAILED_TO_CREATE_WEBVIEW.getCode());
            error = PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
        } else {
            error = getComponent().showComponent(isShow, filePath, customQueryString);
        }

        return error;
    }

    public void hideComponent() {
        getComponent().hideComponent();
    }

    /**
     * Returns E_VS_UNDEFINED (-1) when no component exists, else the component's state code.
     */
    public int getViewState() {
        return (getComponent() != null) ? getComponent().getViewState()
                : ViewState.E_VS_UNDEFINED.getCode();
    }    
    
    /**
     * Acts only when both a component and an activity exist. The progress hide is queued before
     * activity is cleared, because showProgress reads activity at call time.
     */
    public void destroy() {
    	if (viewComponent != null && activity != null) {
	        viewComponent.destroy();
	        showProgress("", false);
	        viewComponent = null;
	        rootLayout = null;
	        activity = null;
    	}
    }

    /**
     * Opens the URL in another app with an ACTION_VIEW intent from the stored activity. Null or
     * empty URLs are ignored, and any exception, such as no app handling the URL, is swallowed.
     */
    public void openUrl(String url) {
        if (url != null && url.isEmpty() == false) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(myIntent);
            } catch (Exception e) {
            }
        }
    }

    public void executeScript(String script)
    {
        if(viewComponent != null) {
            viewComponent.executeScript(script);
        }
    }

    /**
     * The dialog work runs on the UI thread through ProgressDialogTask, which reads and replaces
     * progressDialog on this manager.
     */
    public void showProgress(String message, boolean show)
    {
    	activity.runOnUiThread(new ProgressDialogTask(this, show, message));
    }

    public void sendEvent(int index, double value)
    {
    	viewComponent.sendEvent(index, value);
    }

    public void setUrl(String url)
    {
            viewComponent.setCustomQuery(url);
    }

    public void setBackgroundColor(int a, int r, int g, int b)
    {
            viewComponent.setBackgroundColor(a, r, g, b);
    }

    public PopUpsViewComponent getComponent() {
        return viewComponent;
    }

    public void reportError(int error) {
        PopUpsBridgeClass.OnErrorMessage(error);
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * If either argument is null, E_UNDEFINED is reported and the previous activity and layout are
     * kept.
     */
    public void init(Activity activity, RelativeLayout rootLayout)
    {
        if(activity == null || rootLayout == null)
        {
            reportError(PopUpsError.E_UNDEFINED.getCode());
        }
        else
        {
            this.activity = activity;
            this.rootLayout = rootLayout;
        }
    }
    
    /**
     * Static back-key entry: returns true only when an instance and component exist and the
     * component had a requested popup to close.
     */
    public static boolean handleBackKey()
    {
    	if (instance != null)
    		return instance.handleBack();
    	else
    		return false;
    }

    private boolean handleBack()
    {
    	return (viewComponent != null) ? viewComponent.exitIfVisible() : false;
    }
    
    /**
     * True only when an instance exists and its view state is E_VS_VISIBLE, meaning a web view
     * exists and a show is requested.
     */
    public static boolean IsPopupShow() {
		return (instance != null) && (instance.getViewState() == ViewState.E_VS_VISIBLE.getCode());
		
    }

    private PopUpsManager() {

    }

    private static PopUpsManager instance;
    private PopUpsViewComponent viewComponent = null;
    private RelativeLayout rootLayout;
    private int initialState = 0;
    private int initialStatus = 0;
    /**
     * Package-visible so ProgressDialogTask can build dialogs on it.
     */
    Activity activity;
    /**
     * Current progress dialog or null; only ProgressDialogTask assigns it.
     */
    ProgressDialog progressDialog;
}
