package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import alretor.s3anywhere.remotesettings.RemoteSetting;
import alretor.transfer.client.http.OptimizedHttpClientFactory;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.s3.rest.S3GetMethod;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidS3Conf extends S3Conf {

	public static final String TAG = AndroidS3Conf.class.getName();
	//
	public static int BUFFERSIZE = 4096;
	//
	private String uid = null;

	private void loadJSONRemoteSettingFromCache(String ms, ArrayList<RemoteSetting> lst,
			Context ctx) throws Exception {
		// JSON OFFLINE
		String respStr = null;
		String jsonPathTargetPath = ctx.getCacheDir().getAbsolutePath() + "/private/"
				+ getRemoteListFilename();
		File f = new File(jsonPathTargetPath);
		if (f.exists()) {
			respStr = Conf.fileToStream(jsonPathTargetPath).toString("UTF8");
		}
		parseJSONRemoteSetting(respStr, ms, lst, true);
	}
	
	
	
	private void parseJSONRemoteSetting(String respStr, String ms, List<RemoteSetting> lst, boolean fromCache)
			throws Exception {
		if (respStr != null && respStr.length() > 0) {
			JSONObject jsonObject = new JSONObject(respStr);
			JSONArray plugins = jsonObject
					.getJSONArray("PluginDetails");
			if (plugins != null) {
				for (int i = 0; i < plugins.length(); i++) {
					JSONObject plugin = plugins
							.getJSONObject(i);
					if(plugin != null) {					
						String uid = plugin.getString("Uid");					
						String name = plugin.getString("Name");
						String path = plugin.getString("Path");	
						String categories = plugin.getString("Categories");
						RemoteSetting rs = new RemoteSetting();
						rs.setUid(uid);
						rs.setName(name);
						rs.setLocation(path);
						rs.setCategories(categories);
						rs.setMembership(ms);
						rs.setCached(fromCache);
						//
						if(!plugin.isNull("SecurityLevel")) {
							rs.setSecurityLevel(plugin.getInt("SecurityLevel"));
						}
						if(!plugin.isNull("SyncSupport")) {
							rs.setSyncSupport(plugin.getInt("SyncSupport"));
						}
						if(!plugin.isNull("DeliveryPolicy")) {
							rs.setDeliveryPolicy(plugin.getInt("DeliveryPolicy"));
						}
						
						if(!plugin.isNull("AuthorizationStatus")) {
							rs.setAuthorizationStatus(plugin.getBoolean("AuthorizationStatus"));
						}
						//
						rs.setOverlayIcons(true);
						//
						lst.add(rs);
						//
					}
				
				}
			}
		}
	}

	public AuthStatus processAuthentication(HashMap extParams, boolean enableOverall) {
		AuthStatus ret = new AuthStatus();
		// Default code
		ret.setAuthCode(2);
		if (extParams != null && extParams.get("authurl") != null
				&& extParams.get("uid") != null
				&& extParams.get("login") != null
				&& extParams.get("password") != null) {
			// All credentials given by the caller: use them as they are
			ret = _processAuthentication(extParams);
		} else {
			//...Overall credentials
			String overallLogin = this.getAuthLoginOverall();
			String overallPassword = this.getAuthPwdOverall();
			if (!enableOverall || (overallLogin == null || overallLogin.length() <= 0 
					|| overallPassword == null || overallPassword.length() <= 0)) {
				ret = _processAuthentication(extParams);
			}else {
				//Use overall credentials to authenticate
				LogHelper.d(TAG, "Overall credentials");
				HashMap tmpMap = new HashMap<String, String>();
				if (extParams != null)
					tmpMap.putAll(extParams);
				tmpMap.put("login", overallLogin);
				tmpMap.put("password", overallPassword);
				ret = _processAuthentication(tmpMap);
			}
		}
		return ret;
	}

	private synchronized AuthStatus _processAuthentication(HashMap extParams) {
		AuthStatus ret = new AuthStatus();
		ret.setAuthCode(2);
		String action = "auth";
		String eid = this.getExtid();
		String login = this.getAuthLogin();
		String password = this.getAuthPwd();
		String rUrl = this.getAuthUrl();
		String loginMode = this.getAuthMode();
		if (extParams != null) {
			String tmpRUrl = (String) extParams.get("authurl");
			if (tmpRUrl != null) {
				rUrl = tmpRUrl;
			}
			String tmpEid = (String) extParams.get("uid");
			if (tmpEid != null) {
				eid = tmpEid;
			}
			String tmpLogin = (String) extParams.get("login");
			if (tmpLogin != null) {
				login = tmpLogin;
			}
			String tmpPassword = (String) extParams.get("password");
			if (tmpPassword != null) {
				password = tmpPassword;
			}
			String tmpLoginMode = (String) extParams.get("loginmode");
			if (tmpLoginMode != null) {
				loginMode = tmpLoginMode;
			}
			String tmpLoginAction = (String) extParams.get("loginaction");
			if (tmpLoginAction != null && tmpLoginAction.length() > 0) {
				action = tmpLoginAction;
			}
		}
		//
		//...Sanity checks
		if (login == null || login.length() == 0) {
			LogHelper.d(TAG, "Authenticating with empty login is not allowed");
			ret.setAuthCode(4);
			return ret;
		}
		//
		int MAX_ATTEMPT = 3;
		int attempt = 0;
		boolean transferred = false; // avoid infinite loop
		while (!transferred && attempt <= MAX_ATTEMPT) {
			attempt++;
			//
			HttpPost httppost = null;
			try {
				//...Encode password
				String encpwd = null;
				if (loginMode.equalsIgnoreCase("hash")) {
					PBE pbe = new PBE();
					encpwd = pbe.hexMD5(password);
				} else {
					encpwd = encodePBE(password);
				}
				// Apply SSL option
				String credentialsUrl = applySSLOption(rUrl);
				LogHelper.d(TAG,"Authenticating: " + credentialsUrl
						+ " Attempt " + attempt + "/" + MAX_ATTEMPT);
				//
				DefaultHttpClient httpclient = getHttpClient();
				httppost = new HttpPost(credentialsUrl);

				List<NameValuePair> formparams = new ArrayList<NameValuePair>();
				formparams.add(new BasicNameValuePair("todo",
						action));
				formparams
						.add(new BasicNameValuePair("protocolversion",
								"2"));
				formparams.add(new BasicNameValuePair("uid", eid));
				formparams
						.add(new BasicNameValuePair("login", login));
				formparams
						.add(new BasicNameValuePair("password", encpwd));
				formparams.add(new BasicNameValuePair(
						"loginmode", loginMode));
				formparams.add(new BasicNameValuePair("rand",
						String.valueOf(System.currentTimeMillis())));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						formparams, "UTF8");
				httppost.setEntity(entity);

				HttpResponse response = httpclient.execute(httppost);

				int statusCode = response.getStatusLine().getStatusCode();
				LogHelper.d(TAG,"Authenticating: " + statusCode);
				ret.setHTTPCode(statusCode);
				//
				Header h = response
						.getFirstHeader("auth-version");
				if (h != null && h.getValue() != null) {
					LogHelper.d(TAG,"Version: " + h.getValue());
					ret.setAuthVersion(h.getValue());
					//
					if (statusCode == HttpURLConnection.HTTP_OK) {
						// quota=...
						h = response
								.getFirstHeader("auth-quota");
						if (h != null && h.getValue() != null) {
							long authQuota = Conf.getLong(h
									.getValue());
							if (authQuota > 0) {
								ret.setAuthQuota(authQuota);
							}
						}
						ret.setAuthCode(1);
					} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
						// code=uid|disabled
						ret.setAuthCode(4);
						h = response
								.getFirstHeader("auth-code");
						if (h != null && h.getValue() != null
								&& (h.getValue().equalsIgnoreCase("uid") || 
										h.getValue().equalsIgnoreCase("disabled"))) {
							ret.setAuthCode(6);
							ret.setAuthReason(h.getValue());
						}
						setAuthActionFromResponse(response, ret);
					} else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						ret.setAuthCode(3);
						setAuthActionFromResponse(response, ret);
					}
				} else {
					ret.setAuthCode(5);
				}
				//
				transferred = true;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
				}
			} finally {
				if (httppost != null) {
					try {
						 httppost.abort();
					} catch (Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
		//
		return ret;
	}

	public void setAuthActionFromResponse(HttpResponse response, AuthStatus ret) {
		try {
			Header h = response
					.getFirstHeader("auth-action");
			if (h != null && h.getValue() != null
					&& h.getValue().equalsIgnoreCase("delete")) {
				ret.setAuthAction(1);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}


	public DefaultHttpClient getHttpClient() {
		return OptimizedHttpClientFactory.getInstance().getClient();
	}

	public void resetHttpClient() {
		OptimizedHttpClientFactory.getInstance().reset();
	}

	@Override
	public String getS3URI(String loc) {
		String ret = super.getS3URI(loc);
		return applySSLOption(ret);
	}
	
	public String applySSLOption(String url) {
		String ret = url;
		return ret;
	}

	public long downloadFile(String locationKey, String file) {
		long ret = -1;
		int maxattempt = 3;
		int attempt = 0;
		boolean transferred = false; // avoid infinite loop
		while (!transferred && attempt <= maxattempt) {
			attempt++;
			LogHelper.d(TAG,"Attempt " + attempt + "/" + maxattempt);

			S3GetMethod s3get = null;
			InputStream is = null;
			FileOutputStream fout = null;
			try {
				String uri = getS3URI("http://s3.amazonaws.com");
				uri += locationKey;
				uri = normalizePath(track(uri));
				s3get = new S3GetMethod(uri);
				s3get.setS3Conf(this);
				s3get.addRequestHeaders();
				//
				DefaultHttpClient httpClient = getHttpClient();
				HttpResponse response = httpClient.execute(s3get);
				//
				int statusCode = response.getStatusLine().getStatusCode();
				LogHelper.i(TAG,"S3 download status code = " + statusCode);
				//
				if (statusCode != HttpURLConnection.HTTP_OK) {
					s3get.abort();
				} else {
					ret = 0;
					is = response.getEntity().getContent();
					byte[] buffer = new byte[BUFFERSIZE];
					// Get the incoming data as a series of bytes, and write
					// the bytes to the output stream.
					fout = new FileOutputStream(file);
					int c = 0;
					while ((c = is.read(buffer)) > 0) {
						fout.write(buffer, 0, c);
						ret += c;
					}
				}
				//
				transferred = true;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
				//
				s3get.releaseConnection();
			}
		}
		//
		return ret;
	}

	public boolean checkUnlock(Context ctx, String unlockPassword) {
		boolean ret = false;
		if ("".equals("{core.unlock.password}")) {
			ret = true;
		} else if(unlockPassword != null) {
			String value = getPackageVersion(ctx);
			if(unlockPassword.equals(value)) {
				ret = true;
			}
		}
		return ret;
	}
	
	public String getPackageVersion(Context ctx) {
		String value = "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			value = pi.versionName;
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		return value;
	}

	@Override
	public String track(String location) {
		String ret = location;
		return ret;
	}

}
