package alretor.s3anywhere.client.s3design;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import alretor.s3anywhere.messaging.RFMessages;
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

public class AndroidS3Conf extends S3Conf {
	public final static String TAG = AndroidS3Conf.class.getName();
	
	public synchronized boolean sendTrackEvents(String ms, List<TrackEvent> events, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0 && events!=null && events.size()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					Timer timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "trackevent"));
			    String jsonEvents=TrackEvent.toJSON(events);
			    if(jsonEvents!=null && jsonEvents.length()>0) {
				    formparams.add(new BasicNameValuePair("trackpayload", jsonEvents));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Send TrackEvents: "+events.size());
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Send TrackEvents: "+events.size()+" with "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Send TrackEvents ignored, either not connected or not authenticated or empty");
		    }	
		} catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		}
	    return ret;
	}
	
	public synchronized boolean sendMessagingTokens(String ms, String oldToken, String newToken, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					Timer timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "messagingtokens"));
			    formparams.add(new BasicNameValuePair("messagingplatform", "FCM"));
			    
			    if(newToken!=null && newToken.length()>0) {
			    	formparams.add(new BasicNameValuePair("newmessagingtoken", newToken));
			    }
			    if(oldToken!=null && oldToken.length()>0) {
			    	formparams.add(new BasicNameValuePair("oldmessagingtoken", oldToken));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Sending tokens, old: "+oldToken+" new: "+newToken+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Sending tokens: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Sending tokens ignored, either not connected or not authenticated");
		    }	
		} catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		}
	    return ret;
	}	
	public synchronized boolean sendTopicRegistration(String ms, List<String> topics, String token, boolean subscribe, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					Timer timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "messagingsubscription"));
			    formparams.add(new BasicNameValuePair("topics", convertListToString(topics)));
			    formparams.add(new BasicNameValuePair("messagingplatform", "FCM"));
			    if(subscribe) {
				    formparams.add(new BasicNameValuePair("topicaction", "subscribe"));
			    } else {
				    formparams.add(new BasicNameValuePair("topicaction", "unsubscribe"));
			    }
			    if(token!=null && token.length()>0) {
			    	formparams.add(new BasicNameValuePair("newmessagingtoken", token));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Topics subscription ("+subscribe+") for "+convertListToString(topics)+" with: "+token);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Topics subscription ("+subscribe+"): "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Topics subscription ("+subscribe+") ignored, either not connected or not authenticated");
		    }	
		} catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		}
	    return ret;
	}
	public boolean setMessagesStatus(String ms, List<String> msgids, int status, String trigger, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		try {
		    if(Conf.isAppOnline(this, ctx)) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					Timer timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    String overallLogin=getAuthLoginOverall();
			    String overallPassword=getAuthPwdOverall();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "setmsgusr"));
			    formparams.add(new BasicNameValuePair("msgid", convertListToString(msgids)));
			    formparams.add(new BasicNameValuePair("msgstatus", String.valueOf(status)));
				if(trigger==null || trigger.length()==0) {
					trigger="APP";
				}
			    formparams.add(new BasicNameValuePair("msgtrigger", trigger));
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Set Messages Status for "+convertListToString(msgids)+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Set Messages Status: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
			    		
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     					    	
			    	} else {
				    	LogHelper.i(TAG, "DNN server issue");
				    	
			    	}
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }
	    	}		    
		}catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		}
	    return ret;
	}
	public RFMessages loadMessages(String ms, List<String> uids, Context ctx, RemoteSettingLoaderContext rslc) {
		RFMessages msgs=null;
		HttpPost post = null;
		try {
		    if(Conf.isAppOnline(this, ctx)) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					Timer timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    String overallLogin=getAuthLoginOverall();
			    String overallPassword=getAuthPwdOverall();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "listmsg"));
			    formparams.add(new BasicNameValuePair("uids", convertListToString(uids)));
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Loading Messages for "+convertListToString(uids)+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Messages: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
			    		msgs=new RFMessages();
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	String respStr=Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	parseJSONMessages(respStr, msgs, uids);
					    	// network response, update cache
						    if(respStr!=null && respStr.length()>0) {
						    	String jsonPathTargetPath=ctx.getCacheDir().getAbsolutePath()+"/"+"private";
						    	File dir=new File(jsonPathTargetPath);
						    	if(dir.exists()==false) {
						    		dir.mkdirs();
						    	}
						    	String jsonTarget=jsonPathTargetPath+"/"+getRemoteMessagesFilename();
						    	Conf.dumpToFile(new ByteArrayInputStream(respStr.getBytes("UTF8")), jsonTarget);
						    }   	
						}     					    	
			    	} else {
				    	LogHelper.i(TAG, "DNN server issue");
				    	msgs=new RFMessages();
				    	// take messages from cache
				    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);
			    	}
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    	msgs=new RFMessages();
			    	// take messages from cache
			    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);			    	
			    }
	    	} else {
		       	// take messages from cache
		    	msgs=new RFMessages();
		    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);
	    	}
		    
		}catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			try {
				if(rslc!=null) {
					rslc.setStatus(0);
				}
		       	// take messages from cache
		    	msgs=new RFMessages();
		    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);			    	
			} catch(Exception ex2) {
				LogHelper.e(TAG, ex.getMessage(), ex);
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		}
	    return msgs;
	}
}
