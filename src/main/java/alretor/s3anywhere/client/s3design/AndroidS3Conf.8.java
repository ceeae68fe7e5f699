package alretor.s3anywhere.client.s3design;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import alretor.s3anywhere.messaging.RFMessage;
import alretor.s3anywhere.messaging.RFMessages;
import alretor.s3anywhere.remotesettings.RemoteSetting;
import alretor.s3anywhere.remotesettings.RemoteSettingFilter;
import alretor.s3anywhere.remotesettings.RemoteSettingLoaderContext;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidS3Conf extends S3Conf {
    public static final String TAG = AndroidS3Conf.class.getName();

    private void loadJSONRemoteMessagesFromCache(String ms, RFMessages rfMessages, List<String> uids, Context ctx) throws Exception {
        //Load from cache
        String respStr = null;
        String jsonPathTargetPath = ctx.getCacheDir()
                .getAbsolutePath()
                + "/private/"
                + getRemoteMessagesFilename();
        File f5 = new File(jsonPathTargetPath);
        if (f5.exists()) {
            ByteArrayOutputStream bout = Conf.fileToStream(jsonPathTargetPath);
            respStr = bout.toString("UTF8");
        }
        //Parse
        parseJSONMessages(respStr, rfMessages, uids);
    }

    private void parseJSONMessages(String respStr, RFMessages rfMessages, List<String> uids) throws Exception {
        if (respStr != null && respStr.length() > 0) {
            JSONObject obj = new JSONObject(respStr);
            if (obj != null) {
                LogHelper.d(TAG, obj.toString());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                //Server datetime
                if (!obj.isNull("ServerTime")) {
                    rfMessages.setServerDateTime(sdf.parse(obj.getString("ServerTime")));
                }
                //Stats
                if (!obj.isNull("Total")) {
                    JSONObject stats = obj.getJSONObject("Total");
                    if (!stats.isNull("UNREAD")) {
                        rfMessages.getStats().put("UNREAD", stats.getInt("UNREAD"));
                    }
                    if (!stats.isNull("READ")) {
                        rfMessages.getStats().put("READ", stats.getInt("READ"));
                    }
                    if (!stats.isNull("READ_REMOVED")) {
                        rfMessages.getStats().put("READ_REMOVED", stats.getInt("READ_REMOVED"));
                    }
                    if (!stats.isNull("DISCARDED")) {
                        rfMessages.getStats().put("DISCARDED", stats.getInt("DISCARDED"));
                    }
                }
                //Messages
                if (!obj.isNull("Messages")) {
                    JSONObject ms = obj.getJSONObject("Messages");
                    //App category comes first
                    uids.add(0, getAppCategory());
                    for (String id : uids) {
                        List<RFMessage> rfMsgs = new ArrayList<RFMessage>();
                        rfMessages.getMessagesMap().put(id, rfMsgs);
                        if (!ms.isNull(id)) {
                            JSONArray array = ms.getJSONArray(id);
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject m = (JSONObject)array.get(i);
                                    try {
                                        RFMessage rfMsg = new RFMessage();
                                        rfMsg.setMsgId(m.getInt("Msgid"));
                                        rfMsg.setCategory(m.getInt("Category"));
                                        rfMsg.setUserStatus(m.getInt("UserStatus"));
                                        if(!m.isNull("Subject")) {
                                            rfMsg.setSubject(m.getString("Subject"));
                                        }
                                        if(!m.isNull("Body")) {
                                            rfMsg.setBody(m.getString("Body"));
                                        }
                                        if(!m.isNull("Links")) {
                                            JSONArray links = m.getJSONArray("Links");
                                            for (int l = 0; l < links.length(); l++) {
                                                rfMsg.getLinks().add(links.getString(l));
                                            }
                                        }
                                        if(!m.isNull("DateTime")) {
                                            rfMsg.setDateTime(sdf.parse(m.getString("DateTime")));
                                        }
                                        rfMsgs.add(rfMsg);
                                    } catch(Exception ex) {
                                        LogHelper.e(TAG, "Cannot parse message: "+m.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests access for the given uid.
     * @return status: 1 = granted, 2 = forbidden, 3 = otherwise
     */
    public int requestAccess(String ms, String uid, Context ctx,
            RemoteSettingLoaderContext rslc) {
        int statusRA = 3;
        HttpPost post = null;
        try {
            if (Conf.isAppOnline(this, ctx) && null != uid) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    new Timer(true).schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();

                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "ra"));
                formparams.add(new BasicNameValuePair("uid", uid));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Request Acccess with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "RA: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        statusRA = 1;
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(
                                    respEntity, "UTF8");
                        }
                    } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        statusRA = 2;
                    } else {
                        statusRA = 3;
                        LogHelper.i(TAG, "DNN server issue");
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            if (rslc != null) {
                try {
                    rslc.setStatus(0);
                } catch (Exception ignored) {
                    LogHelper.e(TAG, ex.getMessage(), ex);
                }
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        }
        return statusRA;
    }

    public List<String> loadPMEmails(String ms, String uid, Context ctx,
            RemoteSettingLoaderContext rslc) {
        List<String> lst = null;
        HttpPost post = null;
        try {
            if (Conf.isAppOnline(this, ctx) && null != uid) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    new Timer(true).schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();

                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "listpm"));
                formparams.add(new BasicNameValuePair("uid", uid));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Loading PM with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "PM: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        lst = new ArrayList<String>();
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(respEntity, "UTF8");
                            parseJSONPM(respStr, lst);
                        }
                    } else {
                        LogHelper.i(TAG, "DNN server issue");
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            if (rslc != null) {
                try {
                    rslc.setStatus(0);
                } catch (Exception ignored) {
                    LogHelper.e(TAG, ex.getMessage(), ex);
                }
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        }
        return lst;
    }

    private void parseJSONPM(String respStr, List<String> lst) throws Exception {
        if (respStr != null && respStr.length() > 0) {
            JSONObject jsResp = new JSONObject(respStr);
            JSONArray pluginManagers = jsResp.getJSONArray("PluginAdmins");
            if (null != pluginManagers) {
                for (int i = 0; i < pluginManagers.length(); i++) {
                    JSONObject plugin = pluginManagers.getJSONObject(i);
                    if (plugin != null && !plugin.isNull("AdminEmail")) {
                        String pmEmail = plugin.getString("AdminEmail");
                        lst.add(pmEmail);
                    }
                }
            }
        }
    }

    public List<RemoteSetting> loadRemoteSettings(String ms,
            RemoteSettingFilter rsFilter, Context ctx,
            RemoteSettingLoaderContext rslc) {
        ArrayList<RemoteSetting> lst = new ArrayList<RemoteSetting>();
        HttpPost post = null;
        try {
            if (Conf.isAppOnline(this, ctx)) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    new Timer(true).schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();
                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "list"));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Loading remote settings with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "Remote Settings: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        lst = new ArrayList<RemoteSetting>();
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(respEntity, "UTF8");
                            parseJSONRemoteSetting(respStr, ms, lst, false);
                            //Cache json
                            if (respStr != null && respStr.length() > 0) {
                                String jsonPathTargetPath = ctx.getCacheDir().getAbsolutePath() + "/private";
                                // Create sub-directories.
                                File dir = new File(jsonPathTargetPath);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                String jsonTarget =  jsonPathTargetPath + "/" + this.getRemoteListFilename();
                                //Write local json file
                                Conf.dumpToFile(new ByteArrayInputStream(respStr.getBytes("UTF8")), jsonTarget);
                            }
                        }
                    } else {
                        LogHelper.i(TAG, "DNN server issue");
                        lst = new ArrayList<RemoteSetting>();
                        //Cache
                        loadJSONRemoteSettingFromCache(ms, lst, ctx);
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                    lst = new ArrayList<RemoteSetting>();
                    //Cache
                    loadJSONRemoteSettingFromCache(ms, lst, ctx);
                }
            } else {
                lst = new ArrayList<RemoteSetting>();
                //Cache
                loadJSONRemoteSettingFromCache(ms, lst, ctx);
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            try {
                lst = new ArrayList<RemoteSetting>();
                //Cache
                loadJSONRemoteSettingFromCache(ms, lst, ctx);
                if (rslc != null) {
                    rslc.setStatus(0);
                }
            } catch (Exception ignored) {
                LogHelper.e(TAG, ex.getMessage(), ex);
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        } finally {
            // Filter
            if (lst != null && rsFilter != null) {
                ListIterator<RemoteSetting> lit = lst.listIterator();
                while (lit.hasNext()) {
                    RemoteSetting tmpRS = lit.next();
                    if (!rsFilter.isAccepted(tmpRS)) {
                        lit.remove();
                    }
                }
            }
        }
        return lst;
    }
}
