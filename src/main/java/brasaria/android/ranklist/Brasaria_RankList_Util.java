package brasaria.android.ranklist;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_RankList_Util {

	
	private Listener mListener;
	private Context mContext;
	private String base_url;
	
	public Brasaria_RankList_Util(Context context){
		mContext = context;
		base_url = Brasaria_Statics.get_cfg_value("initGscUrl");
		try {
			// Keeps only host and port and forces http, dropping the path, the query and the
			// original scheme. A setting that cannot be parsed leaves base_url null, and getData
			// treats that as a failure.
			base_url = "http://"+new URL(base_url).getAuthority();
			Logs.i("info", "base_url"+base_url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			base_url = null;
		}
	}
	
	/**
	 * Does nothing at all when listener is null. A null params or a failed encryption reports
	 * GetFail(null) at once on the caller's thread, before any task is started.
	 */
	public void getData(JSONObject params,Listener listener,String route){
		this.mListener = listener;
		if(mListener != null){
			String url = base_url + route;
			if(TextUtils.isEmpty(base_url)){
				Logs.i("info"," initGscUrl is null !!!");
				mListener.GetFail(null);
			}else{
				
				Logs.i("info"," initGscUrl=="+url);
				
				try {
					Logs.i("info", "jsonStr="+params.toString());
					String secret = Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity)
							.brasaria_jni
							.EncryptToDESFromKey(params.toString(),
									Brasaria_Statics.SecretKey);
					
					// RankTask receives url as params[0] and the encrypted payload, as a single
					// secretStr= pair, as params[1].
					new RankTask().execute(url,"secretStr=" + secret);
				} catch (Exception e) {
					e.printStackTrace();
					mListener.GetFail(null);
				}
				
			}
		}
	}
	
	private class RankTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				Brasaria_Go_Http mHttp = new Brasaria_Go_Http(mContext);
				result = mHttp.Get_HttpString(params[0],params[1], false,true,Brasaria_Statics.getHeader(),0);
			} catch (Exception e) {
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				Logs.i("info","result="+result);
				
				if (result != null){
					JSONObject objResult = new JSONObject(result);
					if (objResult.get("status") != null && objResult.get("status").equals("0")) {
						mListener.GetSuccess(objResult);
					} else if (objResult.get("status") != null && objResult.get("status").equals("1")) {
						Logs.i("info", "RankTask  else ="+objResult.toString());
						mListener.GetFail(objResult);
					}else{
						Logs.i("info", "RankTask else ="+objResult.toString());
						mListener.GetFail(objResult);
					} 
				}else{
					mListener.GetFail(null);
				} 
			} catch (Exception e) {
				e.printStackTrace(); 
				mListener.GetFail(null);
			}
		}
	}
	
	/**
	 * Callbacks for getData. GetFail receives null when no parseable reply exists, and otherwise
	 * receives the reply object.
	 */
	public  interface Listener{
		public void GetSuccess(JSONObject result);
		public void GetFail(JSONObject result);
	}
}
