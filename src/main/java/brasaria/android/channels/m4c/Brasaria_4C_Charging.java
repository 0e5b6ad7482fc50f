/*
 * Implements the 4C charging channel. Init prepares the carrier SDKs and the optional third-party
 * channel. Analysis_ChargrInfo picks a payment route from the offline fee table using price, SIM
 * state and SIM type, and Pay starts that route. The chosen route is kept in mPayType, a
 * route-specific code field and the shared static chargeunitId, so Analysis_ChargrInfo must run
 * before Pay. The third-party route first looks for a locally saved order for the same prop and
 * asks the billing server about it on a worker thread; through mHandler on the main thread it then
 * either reports success or starts a new third-party payment, while lifecycle calls and Exit are
 * forwarded by reflection to Brasaria_4C_3rd when is3rd is set.
 */
package brasaria.android.channels.m4c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unicom.dcLoader.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import brasaria.android.channels.Info.Brasaria_Channels_Application;
import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_OfflineManager;
import brasaria.android.pay.Brasaria_OfflineManager.chargeUnit;
import brasaria.android.pay.Brasaria_SendOrderLog;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.statistics.Brasaria_Statistics_Entry;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * One instance holds the route state between Analysis_ChargrInfo and Pay. chargeunitId and the
 * saved-order fields are static so that the static pay_3rd and mHandler can read them.
 */
public class Brasaria_4C_Charging extends Brasaria_Base_Charging{
	
	/**
	 * Built fresh on every Pay call from the current timestamp plus two random characters; it is
	 * only logged here.
	 */
	private String sdkOrderId;										// SDK订单号
	/**
	 * Timestamp of the latest Pay call; it is only logged here.
	 */
	private String chargeTime;
	/**
	 * consumecode value from the chosen charge unit, passed to Brasaria_4C_Jscmcc.pay for the
	 * PayType_jscmcc route.
	 */
	private String mBillingIndex = "";
	/**
	 * customCode value from the chosen charge unit; Pay sends only its last three characters to
	 * Utils for the PayType_cum route.
	 */
	private String mVacCustomCode = "";
	/**
	 * prop_alias value from the chosen charge unit, sent as toolsAlias to EgamePay for the
	 * PayType_ctm route.
	 */
	private String mEgame_Prop_Alias = "";
	/**
	 * Route set by Analysis_ChargrInfo and switched on by Pay. The initial 0 matches no case, so
	 * Pay then starts nothing. Analysis never resets it, so after a failed analysis it still holds
	 * the previous route.
	 */
	private int mPayType = 0;
	/**
	 * Short-name keys into the offline fee table for the third-party channel, as returned by
	 * Brasaria_4C_3rd.channelInit. It stays null when is3rd is false or channelInit fails, and
	 * null skips every third-party fallback.
	 */
	private String[] shortNameKey;

	/**
	 * Route codes stored in mPayType; the values only need to differ from each other and from the
	 * initial 0.
	 */
	private final static int PayType_cum = 2;						// 联通
	private final static int PayType_ctm = 3;						// 电信
	private final static int PayType_jscmcc = 4;					// 移动的计费短代
	private final static int PayType_3rd = 5;
	/**
	 * Id of the selected charge unit, cleared at the start of every analysis. It is static so the
	 * static pay_3rd can pass it to StartPay.
	 */
	private static String chargeunitId;
	
	@Override
	public void Init() {
		// Any exception from the SDK setup reports init failure with code 0 instead of
		// propagating.
		try {
			// EgamePay is initialised only for a CTM SIM, which is the only case in which analysis
			// can select PayType_ctm, the route that calls EgamePay.pay.
			if("CTM".equals(Brasaria_Statics.mSimType)){
				EgamePay.init(Brasaria_Entry_Model.mActivity);
			}
			// The Jscmcc helper is initialised whatever the SIM type.
			Brasaria_4C_Jscmcc.getInstance().init(Brasaria_Entry_Model.mActivity);
			
			// Read before any analysis runs, because it decides whether Analysis_ChargrInfo uses
			// the v2 lookup or the old one.
			offlineManagerVersion = getOfflineManagerVersion();
			Logs.i("msg", "offlineManagerVersion == " + offlineManagerVersion);
			
			// In third-party mode this method does not report init success; only the other branch
			// calls Brasaria_InitSuccess directly.
			if(Brasaria_Channels_Application.is3rd){
				shortNameKey = channelInit(Brasaria_Entry_Model.mActivity);
			} else{
				Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Brasaria_Statics.mCallBackListener.Brasaria_InitFail(0);
			Logs.e("info", "4c sdk init fail, e == " + e);
		}
	}
	
	private int offlineManagerVersion;
	/**
	 * Reads the public static int offlineFeeIdVersion from Brasaria_OfflineManager by reflection,
	 * so this class still works when that field is absent. Any of the caught reflective failures
	 * yields 1, which selects the old lookup, because only 2 selects v2.
	 */
	private int getOfflineManagerVersion(){
		try{
			return Class.forName("brasaria.android.pay.Brasaria_OfflineManager")
					.getField("offlineFeeIdVersion").getInt(null);
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		} catch(NoSuchFieldException e){
			e.printStackTrace();
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		} catch(IllegalAccessException e){
			e.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * Calls the static channelInit(Activity) of Brasaria_4C_3rd by reflection and returns its
	 * String array. On any failure, including a missing class or a result that is not a String
	 * array, it reports init failure with code 0 and returns null.
	 */
	private String[] channelInit(Activity act) {
		String[] ss = null;
		try {
			Logs.i("msg", "channelInit");
			Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
			Method channel_init = channel.getDeclaredMethod("channelInit", Activity.class);
			ss = (String[]) channel_init.invoke(null, act);
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("msg", "channelInit is error, e == " + e);
			Brasaria_Statics.mCallBackListener.Brasaria_InitFail(0);
		}
		return ss;
	}
	
	@Override
	public boolean Login() {
		return false;
	}

	@Override
	public void SwitchAccount() {
	}

	@Override
	public void Goto_UserCenter() {
	}

	/**
	 * Starts the route chosen by the latest Analysis_ChargrInfo. Results arrive later through SDK
	 * callbacks or mHandler, so the return value is always true, even when starting the payment
	 * failed.
	 */
	@Override
	public boolean Pay() {		
		// Removes dashes, spaces and colons from the timestamp, then appends two random
		// characters.
		sdkOrderId = Brasaria_Statics.getTimeDate().replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "") 
				+ Brasaria_Statics.CreateRandomString(2);
		Logs.i("info", "sdkOrderId == " + sdkOrderId);
		
		chargeTime = Brasaria_Statics.getTimeDate();
		Logs.i("info", "chargeTime == " + chargeTime);

		try {
			switch (mPayType) {
			case PayType_cum:
				// Keeps only the last three characters: a ten-character code yields substring(7,
				// 10). A code shorter than three characters throws
				// StringIndexOutOfBoundsException, which the outer catch turns into
				// PaymentFail(102) and a toast.
				String customcode = mVacCustomCode.substring(mVacCustomCode.length()-3, mVacCustomCode.length());
				Logs.i("info", "Pay, PayType_cum, customcode == " + customcode);
				Utils.getInstances().pay(Brasaria_Entry_Model.mActivity, 
						customcode, new Utils.UnipayPayResultListener() {
					
					@Override
					public void PayResult(String paycode, int flag1, int flag2, String desc) {
						Logs.i("info", "paycode == " + paycode + ", flag1 == " + flag1 
								+ ", flag2 == " + flag2 + ", desc == " + desc);
						// Only flag1 decides the outcome: 1 is success, 3 maps to
						// PaymentFail(103), and every other value shows the SDK's desc in a toast
						// and maps to PaymentFail(102).
						switch (flag1) {
						case 1:
							Brasaria_Statics.PaymentSuccess(true, flag1, 1);
							break;
						case 3:
							Brasaria_Statics.PaymentFail(103);
							break;
						default:
							Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, 
									Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, 
											"brasaria_pay_fail") + "[" + desc + "]", 
											Toast.LENGTH_SHORT);
							Brasaria_Statics.PaymentFail(102);
							break;
						}
					}
				});
				// Sent as soon as the SDK call returns, before the callback has delivered a
				// result.
				new Brasaria_SendOrderLog().SendOrderLog();
				break;
		
			case PayType_ctm:
				Logs.i("info", "ctm pay, mEgame_Prop_Alias == " + mEgame_Prop_Alias);
				HashMap<String, String> payParams = new HashMap<String, String> ();
				payParams.put("toolsAlias", mEgame_Prop_Alias);
				// Asks EgamePay to prefer the sms channel for this prop alias.
				payParams.put("priority", "sms");
				EgamePay.pay(Brasaria_Entry_Model.mActivity, payParams, new EgamePayListener() {
					// Cancel, failure and success map to the same PaymentFail(103),
					// PaymentFail(102) and PaymentSuccess calls that the cum route uses.
					public void payCancel(Map<String, String> params) {
						Brasaria_Statics.PaymentFail(103);
					}	
					public void payFailed(Map<String, String> params, int errorCode) {
						Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, 
								Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, 
										"brasaria_pay_fail") + "[" + errorCode + "]", 
										Toast.LENGTH_SHORT);
						Brasaria_Statics.PaymentFail(102);
					}
					public void paySuccess(Map<String, String> params) {
						Brasaria_Statics.PaymentSuccess();
					}
				});
				new Brasaria_SendOrderLog().SendOrderLog();
				break;
				
			case PayType_jscmcc:
				// Uses consumecode and chargeunitId from analysis; unlike the cum and ctm routes,
				// no order log is sent from here.
				Brasaria_4C_Jscmcc.getInstance().pay(mBillingIndex, chargeunitId);
				break;
				
			case PayType_3rd:
				// The third-party route first tries to recover an earlier saved order for this
				// prop; pay_3rd runs only if that recovery fails.
				reSubmittedOrder();
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("info", "4C Pay is error, e == " + e);
			Brasaria_Statics.PaymentFail(102);
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, 
					Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, 
							"brasaria_pay_fail"), Toast.LENGTH_SHORT);
		}
		
		return true;
	}
	
	/**
	 * Static because the static mHandler calls it on the main thread after a failed order query.
	 * It invokes Brasaria_4C_3rd.StartPay with the static chargeunitId, and any reflective failure
	 * becomes PaymentFail(102) plus a toast.
	 */
	private static void pay_3rd() {
		try {
			Logs.i("msg", "pay_3rd");
			Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
			Method channel_startPay = channel.getDeclaredMethod("StartPay", String.class);
			channel_startPay.invoke(null, chargeunitId);
		} catch (Exception e) {
			e.printStackTrace();
			Brasaria_Statics.PaymentFail(102);
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, 
					Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, 
							"brasaria_pay_fail"), Toast.LENGTH_SHORT);
			Logs.e("msg", "pay_3rd is error, e == " + e);
		}
	}

	@Override
	public void logout() {
	}
	
	/**
	 * Older lookup in the offline fee table. The price selects a map of short names, and a short
	 * name selects a map of charge units. A unit map of size 1 is read with the key gamepropId,
	 * while larger maps are read with the current propId. A non-null data object is not parsed, so
	 * the method returns false for it.
	 */
	public boolean Analysis_ChargrInfo_old(JSONObject data){
		boolean isok = false;
		// Cleared first so that a failed lookup never leaves the previous unit id for Pay.
		chargeunitId = null;
		if(data == null){
			Logs.i("info", "offine analysis");
			// An empty offline table skips all lookups and returns false through isok.
			if(Brasaria_OfflineManager.getInstance().mMap.size()>0){
				HashMap<String, Object> map_payShortNames = (HashMap<String, Object>) Brasaria_OfflineManager.getInstance().mMap.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getCurrencyPrice());
				if(map_payShortNames == null){
					Logs.i("info", "price is not found in offline_fee.cfg");
					return false;
				}
				
				// 卡不能用
				if(!isCanUseSim(Brasaria_Entry_Model.mActivity)){
					Logs.i("msg", "simcard is not ready, use other pay...");
					if(shortNameKey != null){
						HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[0]);
						if(map_chargeUnits != null){
							Brasaria_OfflineManager.chargeUnit mchargeUnit;

							// Example: a map holding a single unit is read with gamepropId,
							// whatever the current propId is.
							if(map_chargeUnits.size() == 1){
								mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
							}else{
								mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
							}
							if(mchargeUnit != null){
								try {
									// trim throws on a null chargeunitId; the exception is caught
									// below and the method returns false.
									chargeunitId = mchargeUnit.chargeunitId.trim();
									mPayType = PayType_3rd;
									return true;
								} catch (Exception e) {
									e.printStackTrace();
									return false;
								}
							}
						}
					}
					return false;
				}
				
				
				// For CMCC the carrier map is preferred. The third-party fallback is tried only
				// when the carrier key is absent, not when the carrier map lacks the prop.
				if("CMCC".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("YOUXIJIDIDANJISDK");
					if(map_chargeUnits == null){
						if(shortNameKey != null){
							map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[0]);
							if(map_chargeUnits != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit;
								if(map_chargeUnits.size() == 1){
									mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
								}else{
									mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								}
								
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										isok = true;
										mPayType = PayType_3rd;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}else{
						Brasaria_OfflineManager.chargeUnit mchargeUnit;
						if(map_chargeUnits.size() == 1){
							mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
						}else{
							mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						}
						if(mchargeUnit != null){
							try {
								// A missing consumecode or chargeunitId throws
								// NullPointerException; it is caught below and isok stays false.
								mBillingIndex = mchargeUnit.mMap_params.get("consumecode").trim();
								mPayType = PayType_jscmcc;
								chargeunitId = mchargeUnit.chargeunitId.trim();
								isok = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				}else if("CUM".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("UNIPAYSDK");
					if(map_chargeUnits != null){
						Brasaria_OfflineManager.chargeUnit mchargeUnit;
						if(map_chargeUnits.size() == 1){
							mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
						}else{
							mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						}
						if(mchargeUnit != null){
							try {
								mVacCustomCode = mchargeUnit.mMap_params.get("customCode").trim();
								chargeunitId = mchargeUnit.chargeunitId.trim();
								isok = true;
								mPayType = PayType_cum;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else{
						if(shortNameKey != null){
							map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[0]);
							if(map_chargeUnits != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit;
								if(map_chargeUnits.size() == 1){
									mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
								}else{
									mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								}
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										isok = true;
										mPayType = PayType_3rd;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}else if("CTM".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("DIANXINAIYOUXIDANJISDK");
					if(map_chargeUnits == null){
						if(shortNameKey != null){
							map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[0]);
							if(map_chargeUnits != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit;
								if(map_chargeUnits.size() == 1){
									mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
								}else{
									mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								}
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										isok = true;
										mPayType = PayType_3rd;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}else{
						Brasaria_OfflineManager.chargeUnit mchargeUnit;
						if(map_chargeUnits.size() == 1){
							mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
						}else{
							mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						}
						if(mchargeUnit != null){
							try {
								mEgame_Prop_Alias = mchargeUnit.mMap_params.get("prop_alias").trim();
								mPayType = PayType_ctm;
								chargeunitId = mchargeUnit.chargeunitId.trim();
								isok = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				}else{
					if(shortNameKey != null){
						HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[0]);
						if(map_chargeUnits != null){
							Brasaria_OfflineManager.chargeUnit mchargeUnit;
							if(map_chargeUnits.size() == 1){
								mchargeUnit = (chargeUnit) map_chargeUnits.get("gamepropId");
							}else{
								mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
							}
							if(mchargeUnit != null){
								try {
									chargeunitId = mchargeUnit.chargeunitId.trim();
									isok = true;
									mPayType = PayType_3rd;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		// At this point mPayType may still hold a route from an earlier call if this one failed.
		Logs.i("info", "4C Analysis_ChargrInfo_old, mPayType == " + mPayType);
		return isok;
	}

	/**
	 * Version-2 lookup. Charge units are always keyed by the current propId, with no gamepropId
	 * special case, and every entry of shortNameKey is tried in order until the first match. Each
	 * carrier branch falls through to the third-party search whenever it cannot resolve a unit,
	 * including when the carrier map lacks the prop or a parameter is missing. Non-null data, an
	 * empty table or an unknown price return false.
	 */
	private boolean Analysis_ChargrInfo_v2(JSONObject data) {
		chargeunitId = null;
		if(data == null){
			Logs.i("info", "offine analysis");
			if(Brasaria_OfflineManager.getInstance().mMap.size()>0){
				HashMap<String, Object> map_payShortNames = (HashMap<String, Object>) Brasaria_OfflineManager.getInstance().mMap.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getCurrencyPrice());
				if(map_payShortNames == null){
					Logs.i("info", "price is not found in offline_fee.cfg");
					return false;
				}
				
				// 卡不能用
				if(!isCanUseSim(Brasaria_Entry_Model.mActivity)){
					Logs.i("msg", "simcard is not ready, use other pay...");
					if(shortNameKey != null){
						// With no ready SIM the carrier SDKs are skipped entirely. For example,
						// with keys [A, B], A is used if its map has the prop, otherwise B is
						// tried.
						for (int i = 0; i < shortNameKey.length; i++) {
							HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[i]);							
							if(map_chargeUnits != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										mPayType = PayType_3rd;
										return true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						return false;
					}
					return false;
				}
				
				
				if("CMCC".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("YOUXIJIDIDANJISDK");
					if(map_chargeUnits != null){
						Brasaria_OfflineManager.chargeUnit mchargeUnit;
						mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						if(mchargeUnit != null){
							try {
								mBillingIndex = mchargeUnit.mMap_params.get("consumecode").trim();
								mPayType = PayType_jscmcc;
								chargeunitId = mchargeUnit.chargeunitId.trim();
								// Returns at once, so the third-party loop below runs only when
								// the carrier unit could not be used.
								return true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if(shortNameKey != null){
						for (int i = 0; i < shortNameKey.length; i++) {
							HashMap<String, Object> map_chargeUnits1 = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[i]);
							if(map_chargeUnits1 != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits1.get(
										Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										mPayType = PayType_3rd;
										return true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
				}else if("CUM".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("UNIPAYSDK");
					if(map_chargeUnits != null){
						Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						if(mchargeUnit != null){
							try {
								mVacCustomCode = mchargeUnit.mMap_params.get("customCode").trim();
								chargeunitId = mchargeUnit.chargeunitId.trim();
								mPayType = PayType_cum;
								return true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if(shortNameKey != null){
						for (int i = 0; i < shortNameKey.length; i++) {
							HashMap<String, Object> map_chargeUnits1 = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[i]);
							if(map_chargeUnits1 != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits1.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										mPayType = PayType_3rd;
										return true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
				}else if("CTM".equals(Brasaria_Statics.mSimType)){
					HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get("DIANXINAIYOUXIDANJISDK");
					if(map_chargeUnits != null){
						Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());							
						if(mchargeUnit != null){
							try {
								mEgame_Prop_Alias = mchargeUnit.mMap_params.get("prop_alias").trim();
								mPayType = PayType_ctm;
								chargeunitId = mchargeUnit.chargeunitId.trim();
								return true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if(shortNameKey != null){
						for (int i = 0; i < shortNameKey.length; i++) {
							HashMap<String, Object> map_chargeUnits1 = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[i]);
							if(map_chargeUnits1 != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits1.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										mPayType = PayType_3rd;
										return true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
				}else{
					if(shortNameKey != null){
						for (int i = 0; i < shortNameKey.length; i++) {
							HashMap<String, Object> map_chargeUnits = (HashMap<String, Object>) map_payShortNames.get(shortNameKey[i]);							
							if(map_chargeUnits != null){
								Brasaria_OfflineManager.chargeUnit mchargeUnit = (chargeUnit) map_chargeUnits.get(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
								if(mchargeUnit != null){
									try {
										chargeunitId = mchargeUnit.chargeunitId.trim();
										mPayType = PayType_3rd;
										return true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				
			}
		}
		// Reached when no branch resolved a unit; chargeunitId is then null.
		return false;
	}
	
	@Override
	public boolean Analysis_ChargrInfo(JSONObject data) {
		// The version is read once during Init; any value other than 2 uses the old lookup.
		if(offlineManagerVersion == 2){
			return Analysis_ChargrInfo_v2(data);
		}else{
			return Analysis_ChargrInfo_old(data);
		}
	}

	@Override
	public String GetEnableInterface() {
		return Brasaria_Statics.GetEnableInterface(false, false, false);
	}

	@Override
	public void ShowFloatFrame() {
	}

	@Override
	public void CloseFloatFrame() {
	}
	
	
	@Override
	public void onStart() {
		// Each lifecycle hook forwards to the static method of the same name on Brasaria_4C_3rd,
		// but only in third-party mode. Reflective exceptions are logged and not rethrown.
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onStart");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_onStart = channel.getDeclaredMethod("onStart", Activity.class);
				channel_onStart.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onStart is error, e == " + e);
			}
		}
	}


	@Override
	public void onResume() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onResume");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_onResume = channel.getDeclaredMethod("onResume", Activity.class);
				channel_onResume.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onResume is error, e == " + e);
			}
		}
	}


	@Override
	public void onPause() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onPause");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_onPause = channel.getDeclaredMethod("onPause", Activity.class);
				channel_onPause.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onPause is error, e == " + e);
			}
		}
	}


	@Override
	public void onStop() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onStop");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_onStop = channel.getDeclaredMethod("onStop", Activity.class);
				channel_onStop.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onStop is error, e == " + e);
			}
		}
	}


	@Override
	public void onRestart() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onRestart");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_onRestart = channel.getDeclaredMethod("onRestart", Activity.class);
				channel_onRestart.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onRestart is error, e == " + e);
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onConfigurationChanged");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				// The lookup must list both parameter types, Activity and Configuration, or
				// getDeclaredMethod throws NoSuchMethodException.
				Method channel_onConfigurationChanged = channel.getDeclaredMethod(
						"onConfigurationChanged", Activity.class, Configuration.class);
				channel_onConfigurationChanged.invoke(null, Brasaria_Entry_Model.mActivity, newConfig);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onConfigurationChanged is error, e == " + e);
			}
		}
	}
	
	
	@Override
	public void onActivityResultBrasariaPay(int requestCode, int resultCode, Intent data) {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "onActivityResultBrasariaPay");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				// The int parameters are looked up as int.class; the boxed arguments are unboxed
				// by invoke.
				Method channel_onActivityResultBrasariaPay = channel.getDeclaredMethod(
						"onActivityResultBrasariaPay", Activity.class, int.class, int.class, Intent.class);
				channel_onActivityResultBrasariaPay.invoke(null, Brasaria_Entry_Model.mActivity, 
						requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "onActivityResultBrasariaPay is error, e == " + e);
			}
		}
	}
	

	@Override
	public void Destroyed() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "Destroyed");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				// Destroyed forwards to a method named onDestroy, not Destroyed.
				Method channel_Destroyed = channel.getDeclaredMethod("onDestroy", Activity.class);
				channel_Destroyed.invoke(null, Brasaria_Entry_Model.mActivity);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "Destroyed is error, e == " + e);
			}
		}
	}

	@Override
	public boolean Exit() {
		if(Brasaria_Channels_Application.is3rd) {
			try {
				Logs.i("msg", "Exit");
				Class<?> channel = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
				Method channel_Exit = channel.getDeclaredMethod("Exit", Activity.class);
				boolean b = (Boolean) channel_Exit.invoke(null, Brasaria_Entry_Model.mActivity);
				if(!b){
					new Brasaria_4C_Exit(Brasaria_Entry_Model.mActivity, 0).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg", "Exit is error, e == " + e);
				new Brasaria_4C_Exit(Brasaria_Entry_Model.mActivity, 0).show();
			}
		}else {
			new Brasaria_4C_Exit(Brasaria_Entry_Model.mActivity, 0).show();
		}
				
		return true;
	}
	
	/**
	 * Writes the current charge as key=value lines to the private file 0-brasaria-<orderId>, which
	 * is the format reSubmittedOrder later reads back with Properties. Errors are only logged.
	 */
	public static void saveOrderId(){
		try {
			String orderid = Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId();
			String propname = "";
			// A count other than "1" is put in front of the name, so count 5 and name Gold give
			// 5Gold.
			if("1".equals(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropCount())){
				propname = Brasaria_Entry_Model.getInstance().mChargeInfo.getPropName();
			}else{
				propname = ""+Brasaria_Entry_Model.getInstance().mChargeInfo.getPropCount()+
						Brasaria_Entry_Model.getInstance().mChargeInfo.getPropName();
			}
			StringBuffer sb = new StringBuffer();
			sb.append("propId="+Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId()+"\r\n");
			sb.append("propName="+propname+"\r\n");
			sb.append("propPrice="+Brasaria_Entry_Model.getInstance().mChargeInfo.getCurrencyPrice()+"\r\n");
			sb.append("propCount="+Brasaria_Entry_Model.getInstance().mChargeInfo.getPropCount()+"\r\n");
			// Save time in milliseconds; reSubmittedOrder uses it to drop files older than three
			// days.
			sb.append("time="+System.currentTimeMillis()+"\r\n");
			Logs.i("msg", "saveOrderId, ["+orderid+"]\r\n["+sb.toString()+"]");
			FileOutputStream fos = Brasaria_Entry_Model.mActivity.openFileOutput("0-brasaria-"+orderid, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			// getBytes uses the platform default charset, which getPropertyString decodes again as
			// UTF-8.
			dos.write(sb.toString().getBytes());
			dos.close();
			fos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("info", "SaveDataToPhone is err , e == " + e);
		}
	}

	/**
	 * Deletes the saved-order file named with the same pattern. The boolean result is only logged,
	 * so a missing file is not treated as an error.
	 */
	public static void deleteOrderId(String orderid){
		try {
			boolean b = Brasaria_Entry_Model.mActivity.deleteFile("0-brasaria-"+orderid);
			Logs.i("msg", "delete["+orderid+"] = "+b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading view on the caller's thread, then scans saved orders on a worker thread,
	 * because QuerySSID does blocking network I/O. Every outcome ends in one mHandler message,
	 * which hides the loading view.
	 */
	private void reSubmittedOrder(){
		Brasaria_Loading.show_Loading(Brasaria_Entry_Model.mActivity, "支付准备中...", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean isquery = false;
					File[] files = getOrderIdFiles();
					if(files != null && files.length>0){
						for (File f:files) {
							String filename = f.getName();
							if(filename.contains("0-brasaria-")){
								// Takes everything after the 11-character prefix, which is the
								// order id for files that saveOrderId created.
								String orderId = filename.substring("0-brasaria-".length());
								Logs.i("msg", "reSubmittedOrder, orderId == "+orderId);
								
								FileInputStream fis = new FileInputStream(f);
								Properties props = new Properties();
								props.load(fis);
								
								// These static fields are overwritten for every file read. Because
								// the loop breaks right after a match, they hold the matched
								// file's values when QuerySSID uses them.
								mPropId = getPropertyString(props, "propId");
								mPropName = getPropertyString(props, "propName");
								mPropPrice = getPropertyString(props, "propPrice");
								mPropCount = getPropertyString(props, "propCount");
								String time = getPropertyString(props, "time");
								
								Logs.i("msg", "reSubmittedOrder, mPropId == "+mPropId
										+", mPropName == "+mPropName+", mPropPrice == "+mPropPrice
										+", mPropCount == "+mPropCount+", time == "+time);
								
								// A missing time yields null, and parseLong then throws, which
								// sends the whole scan into the failure path.
								long t = Long.parseLong(time);
								boolean isdelete = false;
								// 3*24*3600*1000 = 259200000 ms, which is three days and still
								// fits in an int.
								if(System.currentTimeMillis()-t > 3*24*3600*1000){
									Logs.i("msg", "["+orderId+"] is timeout, delete it...");
									deleteOrderId(orderId);
									isdelete = true;
								}
								
								// An expired file never matches, even for the same prop. The first
								// fresh file with the current propId is queried, and that ends the
								// scan.
								if(Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId().equals(mPropId) && !isdelete){
									isquery = true;
									// Runs synchronously on this worker thread and posts its own
									// success or failure message.
									QuerySSID(orderId);
									break;
								}
							}
						}
						
						// No fresh matching file was found, so the flow falls back to a new
						// third-party payment.
						if(!isquery){
							Logs.i("msg", "it has not orderfiles in datafiles...");
							mHandler.sendEmptyMessage(mQueryOrderFail);
						}
					}else{
						Logs.i("msg", "it has not files in datafiles...");
						mHandler.sendEmptyMessage(mQueryOrderFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(mQueryOrderFail);
				}
			}
		}).start();
	}
	
	/**
	 * Message codes for mHandler: success reports the recovered order, and failure starts pay_3rd.
	 */
	private final static int mQueryOrderSuccess = 1000;
	private final static int mQueryOrderFail = 1001;
	
	/**
	 * Prop details of the saved order being recovered. The reSubmittedOrder worker thread writes
	 * them and QuerySSID reads them.
	 */
	static String mPropId;
	static String mPropName;
	static String mPropPrice;
	static String mPropCount;
	/**
	 * Bound to the main looper, so messages posted from the worker thread run the UI work and
	 * pay_3rd on the main thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			
			// Every message ends the loading view shown by reSubmittedOrder before either outcome
			// is handled.
			Brasaria_Loading.stop_Loading();
			
			switch (msg.what) {
			case mQueryOrderSuccess:
				Brasaria_Toast.makeText_ex("即将补发之前成功订单，请查收！本次无需再进行支付！", Toast.LENGTH_LONG);
				// Reports success without a new payment, because QuerySSID accepted the earlier
				// order.
				Brasaria_Statics.PaymentSuccess();
				break;
				
			case mQueryOrderFail:
				pay_3rd();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Asks the billing server about a saved order. It builds a common/options JSON request,
	 * DES-encrypts it with SecretKey, sends it together with SecretDK and decrypts the reply. Only
	 * status 0, reset 21000 and payCode 1 together count as success; anything else, a null
	 * response or any exception posts mQueryOrderFail.
	 */
	private void QuerySSID(final String orderid) {
		
		JSONObject jsonStr = new JSONObject();
		JSONObject commonObject = new JSONObject();
		JSONObject optionsObject = new JSONObject();
		try {
			commonObject.put("interfaceId", "0003");
			// pCode joins serviceId, channelId, deviceGroupId and localeId with no separator.
			String pCode = "" + Brasaria_Entry_Model.getInstance().localInitData.serviceId
					+ Brasaria_Entry_Model.getInstance().localInitData.channelId
					+ Brasaria_Entry_Model.getInstance().localInitData.deviceGroupId
					+ Brasaria_Entry_Model.getInstance().localInitData.localeId;
			commonObject.put("pCode", nullToEmpty(pCode));
			commonObject.put("netSource", "1");

			optionsObject.put("orderId", nullToEmpty(orderid));

			jsonStr.put("common", commonObject);
			jsonStr.put("options", optionsObject);

			Logs.i("msg", "query jsonstr == " + jsonStr.toString());

			String url = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url();
			// Falls back to the initBillingUrl config value when the network init data has no
			// billing URL.
			if(url == null){
				url = Brasaria_Statics.get_cfg_value("initBillingUrl");
			}

			final String queryUrl = url + "/webOffical/main.do";

			Brasaria_Go_Http mgoHttp = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity);
			String response = mgoHttp.Get_HttpString(queryUrl, "jsonStr="
					+ DK_CreateSecret.EncryptByDESFromStringKey(jsonStr.toString(), Brasaria_Statics.SecretKey)
					+ "&dk=" + Brasaria_Statics.SecretDK, false, true, Brasaria_Statics.getHeader(), 0);
			if (response != null) {
				String result = DK_CreateSecret.DecryptByDESFromStringKey(response, Brasaria_Statics.SecretKey);
				Logs.i("msg", "result == " + result);

				JSONObject res = new JSONObject(result);
				// getJSONObject and getInt throw when a key is missing, which leads to the failure
				// message.
				JSONObject common = res.getJSONObject("common");
				int status = common.getInt("status");
				int reset = common.getInt("reset");

				JSONObject options = res.getJSONObject("options");
				int payCode = options.getInt("payCode");

				if (status == 0 && reset == 21000 && payCode == 1) {
					// The local file is deleted first, so the same order is not recovered again.
					deleteOrderId(orderid);
					
					// mPropPrice comes from the saved file. A non-numeric value throws here and
					// posts failure, after the file has already been deleted.
					int price = Integer.parseInt(mPropPrice);
					
					sendPaymentSuccessLog(
							orderid, 
							mPropId, 
							mPropName,
							price,
							mPropCount);
					
					mHandler.sendEmptyMessage(mQueryOrderSuccess);

				} else {
					mHandler.sendEmptyMessage(mQueryOrderFail);
				}
			} else {
				mHandler.sendEmptyMessage(mQueryOrderFail);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(mQueryOrderFail);
		}
	}
	
	/**
	 * In org.json, put with a null value removes the key, so null is mapped to an empty string to
	 * keep the key present.
	 */
	private String nullToEmpty(String arg) {
		if (arg == null) {
			arg = "";
		}
		return arg;
	}
	
	/**
	 * Properties.load decodes bytes as ISO-8859-1, so the value is turned back into its original
	 * bytes and decoded as UTF-8 to restore non-Latin names. A missing key gives null; getBytes
	 * then throws, the exception is logged and null is returned.
	 */
	private String getPropertyString(Properties props, String key){
		String value = props.getProperty(key);
		try {
			value = new String(value.getBytes("ISO-8859-1"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Lists every file in the app's private files directory; reSubmittedOrder filters them by the
	 * 0-brasaria- prefix. Returns null when the directory does not exist or listing fails.
	 */
	private File[] getOrderIdFiles(){
		try {
			File dir=Brasaria_Entry_Model.mActivity.getFilesDir();
			if(dir.exists()){
				return dir.listFiles();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("msg", "getOrderIdFiles is error, e == " + e);
		}
		return null;
	}
	
	/**
	 * 判断是否可以使用短代支付
	 */
	public boolean isCanUseSim(Context con) {
		// Only SIM_STATE_READY counts. Any other state, or an exception from the telephony
		// service, gives false, and then analysis can only choose the third-party route.
		boolean ready = false;
		try {
			TelephonyManager tm = (TelephonyManager) con
					.getSystemService(Context.TELEPHONY_SERVICE);
			int simstate = tm.getSimState();
			if (TelephonyManager.SIM_STATE_READY == simstate) {
				ready = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ready;
	}
	
	
	
	
	/**
	 * Builds the statistics payload for a recovered order. Role level and VIP level default to 1
	 * when IsNull reports the game value as null or when it is not a number, and currencyType is
	 * always "1".
	 */
	public static void sendPaymentSuccessLog(			
			String orderId,
			String propId, 
			String propName,
			int propPrice,
			String propCount) {
		int roleLv = 1;
		int roleVipLv = 1;
		
		try {
			if (!Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleLv())) {
				roleLv = Integer.parseInt(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleLv());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}	
		
		try {
			if (!Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleVipLv())) {
				roleVipLv = Integer.parseInt(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleVipLv());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		HashMap<String, Object> logValue = new HashMap<String, Object>();	    	
		logValue.put("orderNo", 		orderId);
		logValue.put("roleLevel", 		roleLv);
		logValue.put("roleVipLevel", 	roleVipLv);
		logValue.put("currencyType",	"1");
		logValue.put("currencyAmount", 	propPrice);
		logValue.put("itemId", 			propId);
		logValue.put("itemName", 		propName);
		logValue.put("itemCount",		propCount);
		Brasaria_Statistics_Entry.getInstance().sendGameInfoLog("16", "role-notice-item", logValue);
    }
}
