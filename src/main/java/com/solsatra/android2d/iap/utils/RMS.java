/*
 * Stores IAP state in a private SharedPreferences file, encrypting each value with XXTEA under a
 * key derived from a device ID. rmsSave and rmsLoad do the storage and encryption, keyed by
 * keyNames from Constants. Each typed getter and setter maps one field to a fixed index in
 * keyNames. Virtual currency and offline items are encrypted twice: first with XXTEA's
 * one-argument overload, then again by rmsSave. Read failures come back as "" instead of throwing.
 */
package com.solsatra.android2d.iap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.Constants;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.billings.Billing;

public class RMS implements Constants
{
	public static void rmsSave(String keyname, String data)
	{
		try
		{
			SharedPreferences sysData = SUtils.getContext().getSharedPreferences(SUtils.getStringRS(R.string.k_RmsPrefsName), Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sysData.edit();

			// Null or empty data is stored as is, without encryption. Any exception is swallowed,
			// and the value is then not saved.
			String encryptedData = (data == null || data.equals("")) ? data : XXTEA.EncryptString(data,GetEncryptionKey());

			edit.putString(keyname, encryptedData);
			// commit writes synchronously before returning.
			edit.commit();
		}
		catch (Exception exc)
		{

		}

	}

	public static String rmsLoad(String keyname)
	{
		String decryptedData = "";
		try
		{
			SharedPreferences sysData = SUtils.getContext().getSharedPreferences(SUtils.getStringRS(R.string.k_RmsPrefsName), Context.MODE_PRIVATE);

			String sys = sysData.getString(keyname, "");
			// A missing key, an empty stored value or a decryption that throws all yield "".
			decryptedData = (sys == null || sys.equals("")) ? "" : XXTEA.DecryptString(sys,GetEncryptionKey());
		}
		catch (Exception e)
		{

		}

		return decryptedData;
	}

	public static String GetEncryptionKey()
	{
		// Starts from IAPLib's key for k_kdefaultKey. A non-empty IMEI, or HDIDFV when
		// Get_HDIDFV_Update() is 2, replaces it, and the result is cut to 16 characters. A
		// 20-character ID keeps its first 16. Values are read back with whatever key is derived at
		// load time.
		String keyEncryption = IAPLib.GetIAPKey(SUtils.getStringRS(R.string.k_kdefaultKey));

		try
		{
			String fv = "";

			if (IAPLib.Get_HDIDFV_Update() != 2)
				fv = Device.getDeviceId("IMEI");
			else
				fv = Device.getDeviceId("HDIDFV");

			if (fv != null && !fv.equals(""))
				keyEncryption = fv;

			if (keyEncryption.length() > 16)
				keyEncryption = keyEncryption.substring(0, 16);

		}
		catch (Exception ex)
		{

		}

		return keyEncryption;
	}

	public static int getPackageId()
	{
		int packageId = -1;
		// Returns -1 when the value is missing or not an integer.
		String data = rmsLoad(keyNames[2]);

		if (data != null && data.length() != 0)
		{
			try
			{
				packageId = Integer.parseInt(data);
			}
			catch (Exception e)
			{
			}
		}

		return packageId;
	}

	public static String getPackageType()
	{
		String pt = rmsLoad(keyNames[6]);
		return pt == null ? "" : pt;
	}

	public static String getProfileID()
	{
		// The slot holds "spent_profileID", so "4.99_abc" yields profile "abc" and getMoneySpent
		// yields "4.99". The split is at the first underscore, and a value with no underscore or a
		// leading one gives null.
		String spent = rmsLoad(keyNames[7]);
		if (spent != null)
		{
			int pos = spent.indexOf('_');
			if (pos > 0)
			{
				return spent.substring(pos + 1);
			}
		}
		return null;
	}

	public static String getMoneySpent()
	{
		String spent = rmsLoad(keyNames[7]);
		if (spent != null)
		{
			int pos = spent.indexOf('_');
			if (pos > 0)
			{
				return spent.substring(0, pos);
			}
		}
		return null;
	}

	public static void saveMoneySpentAndProfileID(String spent, String profileID)
	{
		rmsSave(keyNames[7], spent + "_" + profileID);
	}

	public static void saveLastPrice(String price)
	{
		rmsSave(keyNames[8], price);
	}

	public static void saveLastProfileID(String profileID)
	{
		rmsSave(keyNames[9], profileID);
	}

	public static String getLastPrice()
	{
		String desc = rmsLoad(keyNames[8]);
		return desc == null ? "" : desc;
	}

	public static String getLastProfileID()
	{
		String desc = rmsLoad(keyNames[9]);
		return desc == null ? "" : desc;
	}
	
	public static void saveLastCurrency(String currency)
	{
		rmsSave(keyNames[13], currency);
	}

	public static String getLastCurrency()
	{
		String curr = rmsLoad(keyNames[13]);
		return curr == null ? "" : curr;
	}

	public static String getLastItemTrackingUID()
	{
		String uuid = rmsLoad(keyNames[50]);
		return uuid == null ? "" : uuid;
	}

	public static void saveLastVirtualCurrency(String amount)
	{
		// getLastVirtualCurrency reverses both encryption layers and returns 0 when the value is
		// missing or unparsable.
		rmsSave(keyNames[18], XXTEA.EncryptString(amount));
	}

	public static long getLastVirtualCurrency()
	{
		long rVirtualCurrency = 0;
		String desc = rmsLoad(keyNames[18]);

		if (desc != null && desc.length() != 0)
		{
			String vc = XXTEA.DecryptString(desc);
			try
			{
				rVirtualCurrency = Long.parseLong(vc);
			}
			catch (Exception e)
			{
			}
		}

		return rVirtualCurrency;
	}

	public static void saveLastOfflineItems(String[] items)
	{
		// {"a","b"} is stored as "a;b;". split drops the trailing empty piece, so loading gives
		// {"a","b"}. Loading returns null when nothing is stored.
		String joined = "";
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				joined += items[i] + ";";
			}
		}
		rmsSave(keyNames[19], XXTEA.EncryptString(joined));
	}

	public static String[] getLastOfflineItems()
	{
		String offlineItems = rmsLoad(keyNames[19]);

		String[] segs = null;
		if (offlineItems != null && !offlineItems.equals(""))
		{
			offlineItems = XXTEA.DecryptString(offlineItems);
			segs = offlineItems.split(";");
		}
		return segs;
	}

	public static boolean isSMSSent()
	{
		// Flags count as set only when the stored value is "1".
		String smsSent = rmsLoad(keyNames[0]);
		if (smsSent != null)
		{
			if (smsSent.equals("1"))
				return true;
		}
		return false;
	}

	public static boolean isRedeemUnlocked()
	{
		String s = rmsLoad(keyNames[4]);
		if(s != null)
		{
			if(s.equals("1"))
				return true;
		}
				
		return false;
	}
	
	public static String getUnlockCodeStored()
	{
		String s = rmsLoad(keyNames[1]);
		return s == null ? "" : s;
	}
	
	public static boolean itemUnlocked()
	{
		String s = rmsLoad(keyNames[5]);
		
		if(s != null)
		{
			if(s.equals("1"))
				return true;
		}
		
		return false;
	}
	
	public static boolean isDemoBuild()
	{
		boolean b = false;
		try 
		{
		    // Reads an unencrypted boolean from a separate prefs file, defaulting to true, and
		    // returns its negation. A missing record gives false, while an exception leaves b
		    // false and gives true.
		    SharedPreferences sharedPreferences = SUtils.getContext().getSharedPreferences(SUtils.getStringRS(R.string.k_DemoPrefsName), Context.MODE_PRIVATE);
		    b = sharedPreferences.getBoolean(SUtils.getStringRS(R.string.k_DemoRecord), true);
		    
		} 
		catch (Exception e) 
		{
		}
		
		return !b;
	}

	public static void saveNotifyID(String nID)
	{
		rmsSave(keyNames[10], nID);
	}

	public static String getNotifyID()
	{
		String desc = rmsLoad(keyNames[10]);
		// The comparison is by reference. It matches the interned "" literal that rmsLoad returns
		// for missing values and maps that to null, while any other empty String instance is
		// returned unchanged.
		return desc == "" ? null : desc;
	}

	public static void savePendingTransactionResult(String result)
	{
		rmsSave(keyNames[11], result);
	}

	public static String getPendingTransactionResult()
	{
		String desc = rmsLoad(keyNames[11]);
		return desc == "" ? null : desc;
	}

	public static void saveSecurityString(String security)
	{
		rmsSave(keyNames[12], security);
	}

	public static String getSecurityString()
	{
		String desc = rmsLoad(keyNames[12]);
		return desc == "" ? null : desc;
	}

	public static void saveOrderID(String orderID)
	{
		rmsSave(keyNames[14], orderID);
	}

	public static String getOrderID()
	{
		String desc = rmsLoad(keyNames[14]);
		return desc == "" ? null : desc;
	}

	public static void saveUserID(String userID)
	{
		rmsSave(keyNames[15], userID);
	}

	public static String getUserID()
	{
		String desc = rmsLoad(keyNames[15]);
		return desc == "" ? null : desc;
	}

	public static void increaseSMSCounter()
	{
		int last = getSMSCounter();
		last++;
		rmsSave(keyNames[17], last + "");
	}

	public static int getSMSCounter()
	{
		String counterStr = rmsLoad(keyNames[17]);
		// The count starts at 1 when nothing is stored, so the first increaseSMSCounter stores 2.
		return counterStr != "" ? SUtils.parseIntNumber(counterStr) : 1;
	}

	public static void savePurchaseTicket(String ticket)
	{
		rmsSave(keyNames[16], ticket);
	}

	public static String getPurchaseTicket()
	{
		String desc = rmsLoad(keyNames[16]);
		return desc == "" ? null : desc;
	}

	/**
	 * index selects the keyNames entry, and an index outside that array throws here because
	 * nothing catches it.
	 */
	public static void rms_SaveInfo(String value, int index)
	{
		rmsSave(keyNames[index], value);
	}

	public static String rms_LoadInfo(int index)
	{
		String desc = rmsLoad(keyNames[index]);
		return desc;
	}

	public static void saveVerificationInformation(Billing b)
	{
		// Billing fields go to slots 20 to 26. The price goes to slot 8, the same slot
		// saveLastPrice uses, with commas turned into dots, so "4,99" becomes "4.99".
		rms_SaveInfo(b.getBillingType(), 20);
		rms_SaveInfo(b.getMoney(), 21);
		rms_SaveInfo(b.getVerifyUrl(), 22);
		rms_SaveInfo(b.getContentId(), 23);
		rms_SaveInfo(b.getProxyServer(), 24);
		rms_SaveInfo(b.getProxyPort(), 25);
		rms_SaveInfo(b.getBillingResultUrl(), 26);

		String localPrice = b.getPrice();
		if (localPrice != null)
		{
			localPrice = localPrice.replace(',', '.');
		}

		rms_SaveInfo(localPrice, 8);
	}

	public static String getLastBillingType()
	{
		return rms_LoadInfo(20);
	}

	public static String getLastMoney()
	{
		return rms_LoadInfo(21);
	}

	public static String getLastVerifyURL()
	{
		return rms_LoadInfo(22);
	}

	public static String getLastContentID()
	{
		return rms_LoadInfo(23);
	}

	public static String getLastProxyServer()
	{
		return rms_LoadInfo(24);
	}

	public static String getLastProxyPort()
	{
		return rms_LoadInfo(25);
	}

	public static String getLastBillingResultURL()
	{
		return rms_LoadInfo(26);
	}

	public static void saveIAPLimtation(String nID)
	{
		rmsSave(keyNames[27], nID);
	}

	public static String getIAPLimtation()
	{
		String s = rmsLoad(keyNames[27]);
		return s == "" ? null : s;
	}

	public static void saveWAPPurchaseID(String purchaseId)
	{
		rmsSave(keyNames[34], purchaseId);
	}

	public static String getWAPPurchaseID()
	{
		String desc = rmsLoad(keyNames[34]);
		return desc == "" ? null : desc;
	}
	
	public static String getTransactionID()
	{
		String desc = rms_LoadInfo(39);
		// Returns "11111" when nothing is stored, and getLastPackOrderPurchased returns "-1" in
		// the same case.
		return desc == "" ? "11111" : desc;
	}
	
	public static void saveLastPackOrderPurchased(String order)
	{
		rmsSave(keyNames[51], order);
	}

	public static String getLastPackOrderPurchased()
	{
		String s = rms_LoadInfo(51);
		return s == "" ? "-1" : s;
	}
	
	public static void saveLastFlowType(int flowType)
	{
		rmsSave(keyNames[40],flowType+"");
	}
	
	public static int getLastFlowType()
	{
		String desc = rms_LoadInfo(40);
		// Returns 0 when nothing is stored. Stored text that is not an integer makes parseInt
		// throw.
		return desc != "" ? Integer.parseInt(desc) : 0;
	}
	
	public static String getTextResendConfirmation()
	{
		return rms_LoadInfo(41);
	}
	
	public static String getTextResendYes()
	{
		return rms_LoadInfo(42);
	}
	
	public static String getTextResendNo()
	{
		return rms_LoadInfo(43);
	}
	
	public static void saveSku(String sku)
	{
		rmsSave(keyNames[45], sku);
	}
	
	public static String getSku()
	{
		String desc = rmsLoad(keyNames[45]);
		return desc == "" ? null : desc;
	}
	
	public static String getLastFormattedPrice()
	{
		String desc = rmsLoad(keyNames[49]);
		return desc == null ? "" : desc;
	}
}
