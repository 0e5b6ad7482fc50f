/*
 * Asks a server whether a newer build exists and, if one is offered, shows a dialog where the user
 * can download it, put it off, or quit. checkUpdate does the HTTP request, decryption and JSON
 * parsing on a worker thread. It fills an UpdateInfo and posts showUpdateDialog to mHandler, so
 * the dialog is built on the thread that created this manager. Every outcome that ends the prompt
 * clears Brasaria_Statics.Brasaria_IsUpdate. If Brasaria_IsUpdate_Login is set, it also clears
 * that flag and then calls Brasaria_Login once. An optional version the user chose to skip is kept
 * in default shared preferences, while forced updates ignore it and end in UpdateCallback.exit.
 */
package brasaria.android.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * 自动检查更新，并显示更新界面。
 */
public class UpdateManager {
    Context mContext;
    private UpdateCallback mUpdateCallback;

    private UpdateDialog mUpdateDialog;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the manager must be
     * created on a thread that has one; the worker thread's posts run there.
     */
    Handler mHandler = new Handler();

    public UpdateManager(Context context, UpdateCallback c) {
        mContext = context;
        mUpdateCallback = c;
    }

    /**
     * Returns at once; the result comes later as either a dialog or a noUpdate call. Any failure
     * in the request, the decryption or the parsing, including a missing JSON key, reaches
     * noUpdate through the catch below.
     */
    public void checkUpdate(final String url) {
        new Thread() {
            public void run() {
            	String params=Brasaria_Entry_Model.getInstance().getRequestParams(
    					1, null);
                String response = new Brasaria_Go_Http(mContext).Get_HttpString(
                		url, params, false, true,Brasaria_Statics.getHeader(), 0);
        		
                try {
            		String desResponse = DK_CreateSecret
    						.DecryptByDESFromStringKey(response,Brasaria_Statics.SecretKey);
                	Logs.i("info", "checkUpdate desResponse:" + desResponse);
                    final JSONObject object = new JSONObject(desResponse);
                    String status = object.getString("status");
                    // Only status "0" counts as a usable reply; any other value ends the check
                    // with no dialog.
                    if (!"0".equals(status)) {
                        Logs.e("info", "check update error,status:" + status);
                        noUpdate();
                        return;
                    }

                    String code = object.getString("code");
                    String urlString = object.getString("url");
                    String description = object.getString("description");
                    String version = object.getString("version");
                    String size = object.getString("fileSize");
                    
                    // "1" 为强制更新，"2" 为可选更新，其他表示无更新
                    boolean forceUpdate = false;
                    if ("2".equals(code)) {
                        forceUpdate = false;
                    } else if ("1".equals(code)) {
                        forceUpdate = true;
                    } else {
                    	// Worked example: code "1" gives a forced update, "2" an optional one, and
                    	// "0" or "3" lands here with no dialog.
                    	noUpdate();
                        return;
                    }

                    Logs.i("info", "check update,forceUpdate:" + forceUpdate);

                    final UpdateInfo info = new UpdateInfo();
                    info.forceUpdate = forceUpdate;
                    info.updateUrl = urlString;
                    info.htmlData = description;
                    info.newVersionName = version;
                    info.fileSize = size;

                    // The dialog is a view, so it must be created on the Handler's Looper thread
                    // and not on this worker thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            showUpdateDialog(info);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    noUpdate();
                }
            };
        }.start();
    }

    final void showUpdateDialog(UpdateInfo info) {
    	Logs.d("info", "start showUpdateDialog");
        // Forced updates skip the stored-version check and are always shown.
        if (info.forceUpdate == false) {
            // 用户已选择不再提示该版本时，不再弹出更新框
            String lastNotToastVersion = getNotToastVersion();
            // The match must be exact: with "2.1" stored, an offer of "2.1" is suppressed, but
            // "2.2" is shown again.
            if (lastNotToastVersion != null
                    && lastNotToastVersion.equals(info.newVersionName)) {
                Logs.e("info", "lastNotToastVersion:" + lastNotToastVersion
                        + " newversion:" + info.newVersionName);
                noUpdate();
                return;
            }
        }
        // Marks the prompt as pending; onClick clears it on any button press, and noUpdate clears
        // it when no prompt is needed.
        Brasaria_Statics.Brasaria_IsUpdate=true;

        mUpdateDialog = new UpdateDialog(mContext);
        mUpdateDialog.setUpdateInfo(info).show();
    }

    /** No dialog to close: the update is no longer pending and a login held for it goes on. */
    final void noUpdate() {
        Brasaria_Statics.Brasaria_IsUpdate=false;
        // Posted because noUpdate is also reached from the worker thread in checkUpdate. Clearing
        // the login flag before calling Brasaria_Login makes the login run at most once per time
        // the flag is set.
        mHandler.post(new Runnable() {
            public void run() {
                if(Brasaria_Statics.Brasaria_IsUpdate_Login)
                {
                	Brasaria_Statics.Brasaria_IsUpdate_Login=false;
                	Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                }
            }
        });
    }

    /**
     * Used only by confirmUpdate to decide whether an optional download needs a second
     * confirmation first.
     */
    private boolean isUsingWifi() {
		return DK_GetPhoneInfo.getInstance(Brasaria_Entry_Model.mActivity).WifiNetIsEnable();
    }

    /**
     * The download itself is left to whichever activity handles ACTION_VIEW for the URL. If no
     * activity matches, startActivity throws ActivityNotFoundException.
     */
    final void startDownload(String url) {
    	Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(intent);
    }

    /**
     * commit() writes synchronously, so a check started right after sees the new value in
     * getNotToastVersion.
     */
    final void setNotToastVersion(String newVersion) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(PREF_NOT_TOAST_VERSION, newVersion).commit();
    }

    private final String PREF_NOT_TOAST_VERSION = "brasaria_not_toast_version";

    private String getNotToastVersion() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_NOT_TOAST_VERSION, null);
    }


    /**
     * Dismisses and drops the dialog if one was shown; calling it when none exists does nothing.
     */
    public void onDestroy() {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
    }

    /**
     * Style, layout, views and strings are all looked up by name at run time through
     * Brasaria_GetResId. setUpdateInfo must be called before show, because onCreate reads
     * mUpdateInfo.
     */
    class UpdateDialog extends Dialog implements View.OnClickListener {
        private CheckBox mNeverToastCheckBox;

        public UpdateDialog(Context context) {
            super(context, Brasaria_GetResId.GetId(context,"brasaria_dialog_style_notitle","style"));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            setContentView(Brasaria_GetResId.GetId(mContext,"brasaria_update_dialog","layout"));

            mNeverToastCheckBox = (CheckBox) findViewById(Brasaria_GetResId.GetId(mContext,"never_toast","id"));
            ((TextView) findViewById(Brasaria_GetResId.GetId(mContext,"toast_text","id"))).setText(
            		Html.fromHtml(mUpdateInfo.htmlData));
            findViewById(Brasaria_GetResId.GetId(mContext,"update_now","id")).setOnClickListener(this);
            Button button=(Button) findViewById(Brasaria_GetResId.GetId(mContext,"update_later","id"));
            button.setOnClickListener(this);
            // For a forced update the "later" button becomes an exit button and the never-show box
            // is hidden. Besides updating, leaving through cancelUpdate's exit path is then the
            // only way out.
            if (mUpdateInfo.forceUpdate) {
                button.setText(Brasaria_GetResId.GetId(mContext,"brasaria_update_exit","string"));
                button.setBackgroundResource(Brasaria_GetResId.GetId(mContext,"brasaria_button_black_background","drawable"));
                mNeverToastCheckBox.setVisibility(TextView.GONE);
            }
            
            ((TextView) findViewById(Brasaria_GetResId.GetId(mContext,"version_size","id"))).setText(
            		mContext.getString(Brasaria_GetResId.GetId(mContext,"brasaria_update_version_size","string")
            		,mUpdateInfo.newVersionName,mUpdateInfo.fileSize));

            // Back presses and touches outside cannot close it; only the two buttons end the
            // dialog.
            setCancelable(false);
            
        }

        public Dialog setUpdateInfo(UpdateInfo info) {
            mUpdateInfo = info;
            return this;
        }

        /**
         * Valid only after onCreate, since that is where the checkbox is found.
         */
        public boolean isSelectedNotToast() {
            return mNeverToastCheckBox.isChecked();
        }
        
        /**
         * A forced update starts the download and calls exit without dismissing the dialog. An
         * optional update off Wi-Fi asks once more first. An optional update on Wi-Fi saves the
         * skipped version if the box is ticked, downloads, dismisses, and resumes any held login.
         */
        public void confirmUpdate() {
            if (mUpdateInfo.forceUpdate) {
                startDownload(mUpdateInfo.updateUrl);
                if (mUpdateCallback != null) {
                     mUpdateCallback.exit();
                }
            } else if (!isUsingWifi()) {
                // The checkbox state is read now and passed as a value, so ticking or unticking it
                // while the confirmation is open has no effect.
                showConfirmNetworkDialog(mUpdateInfo,this.isSelectedNotToast());
            } else {
                if (isSelectedNotToast()) {
                    setNotToastVersion(mUpdateInfo.newVersionName);
                }
                startDownload(mUpdateInfo.updateUrl);
                dismiss();
                
                if(Brasaria_Statics.Brasaria_IsUpdate_Login)
                {
                	Brasaria_Statics.Brasaria_IsUpdate_Login=false;
                	Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                }
            }
        }
        /**
         * Confirm repeats the Wi-Fi branch of confirmUpdate. Cancel only closes this confirmation
         * and leaves the update dialog open for another choice, even though Brasaria_IsUpdate was
         * already cleared in onClick.
         */
        private void showConfirmNetworkDialog( final UpdateInfo info,final boolean notToast) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(mContext);
            confirmDialog.setTitle(Brasaria_GetResId.GetString(mContext,"brasaria_dialog_update_title"));
            confirmDialog.setMessage(Brasaria_GetResId.GetString(mContext,"brasaria_update_tip_newworktype"));
            confirmDialog.setPositiveButton(
            		Brasaria_GetResId.GetString(mContext,"brasaria_dialog_confirm"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (notToast) {
                                setNotToastVersion(mUpdateInfo.newVersionName);
                            }
                            startDownload(mUpdateInfo.updateUrl);
                            dismiss();
                            
                            if(Brasaria_Statics.Brasaria_IsUpdate_Login)
                            {
                            	Brasaria_Statics.Brasaria_IsUpdate_Login=false;
                            	Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                            }
                        }
                    });
            confirmDialog.setNegativeButton(
            		Brasaria_GetResId.GetString(mContext,"brasaria_dialog_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // 屏蔽返回、菜单和搜索键
            confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean isOnkeyBack=false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						isOnkeyBack=true;
						break;
					case KeyEvent.KEYCODE_MENU:
						isOnkeyBack=true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						isOnkeyBack=true;
						break;
					default:
						break;
					}
					// Returning true consumes back, menu and search, so none of them can dismiss
					// the confirmation; other keys get default handling.
					return isOnkeyBack;
				}
			});
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }

        
        /**
         * Forced: only the exit callback runs, and the dialog stays up. Optional: store the
         * version if the box is ticked, dismiss, then resume a held login the same way noUpdate
         * does.
         */
        public void cancelUpdate() {
            if (mUpdateInfo.forceUpdate) {
                if (mUpdateCallback != null) {
                    mUpdateCallback.exit();
                }
            } else {
                if (isSelectedNotToast()) {
                    setNotToastVersion(mUpdateInfo.newVersionName);
                }
                dismiss();
                
                if(Brasaria_Statics.Brasaria_IsUpdate_Login)
                {
                	Brasaria_Statics.Brasaria_IsUpdate_Login=false;
                	Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                }
            }
        }
       
        @Override
        public void onClick(View v) {
        	// Logs the title view's measured width only; it has no effect on the click handling.
        	Logs.i("info","update dialog width:"+(findViewById(Brasaria_GetResId.GetId(mContext,"update_title","id"))).getWidth());
        	// Cleared on any button press, even when the network confirmation follows and is then
        	// cancelled.
        	Brasaria_Statics.Brasaria_IsUpdate=false;
            // View ids are compared with ids resolved by name, because the resources are not
            // referenced through constants.
            if (v.getId() == Brasaria_GetResId.GetId(mContext,"update_later","id") ) {
            	cancelUpdate();
            } else if (v.getId() == Brasaria_GetResId.GetId(mContext,"update_now","id")) {
            	confirmUpdate();
            }
        }
        
        /**
         * Set by setUpdateInfo and read by onCreate and the button handlers.
         */
        UpdateInfo mUpdateInfo;


    }

    /**
     * Filled in checkUpdate from the reply's JSON. htmlData is rendered with Html.fromHtml.
     * newVersionName is both shown to the user and stored as the key for the never-show choice.
     */
    class UpdateInfo {
        public boolean forceUpdate;
        public String updateUrl;
        public String htmlData;
        public String newVersionName;
        public String fileSize;

        public UpdateInfo() {}
    }

    /**
     * Called for forced updates after the download intent is sent, or when the user picks exit. If
     * the callback is null, nothing quits and the forced dialog stays open.
     */
    public interface UpdateCallback {
        public void exit();
    }
}
