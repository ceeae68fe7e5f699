package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import alretor.s3anywhere.client.filechooser.s3.S3RemoteTFile;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileFilter;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.TFileViewDecorator;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

/**
 * S3 settings stored per alias in SharedPreferences. The fields hold one alias at a time. Methods
 * that scan every alias load each one in turn over these fields, then reload the alias that was
 * current before.
 */
public class AndroidS3Conf extends S3Conf {
    public static final String TAG = AndroidS3Conf.class.getName();

    private String securityLevel=null;

    private String securityCategories=null;

    private String securityAuthorizationStatus=null;

    private String deliveryPolicy=null;

    private String uploadQuota=null;
    private String appCategoryOnInstall = null;
    private String syncLocalDirectory=null;
    private String syncRemoteDirectory=null;

    private List<String> syncExcludeLocalDirectory=null;
    private List<String> syncExcludeRemoteDirectory=null;

    private List<String> removedExtid=null;

    private TFileViewDecorator tmpDecorator=null;

    public void setTmpDecorator(TFileViewDecorator tmpDecorator) {
        this.tmpDecorator = tmpDecorator;
    }

    public List<String> getSyncExcludeLocalDirectory() {
        return syncExcludeLocalDirectory;
    }

    public void setSyncExcludeLocalDirectory(List<String> syncExcludeLocalDirectory) {
        this.syncExcludeLocalDirectory=syncExcludeLocalDirectory;
    }

    public List<String> getSyncExcludeRemoteDirectory() {
        return syncExcludeRemoteDirectory;
    }

    public void setSyncExcludeRemoteDirectory(List<String> syncExcludeRemoteDirectory) {
        this.syncExcludeRemoteDirectory=syncExcludeRemoteDirectory;
    }

    public List<String> getRemovedExtid() {
        return removedExtid;
    }

    public void setRemovedExtid(List<String> removedUid) {
        this.removedExtid=removedUid;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getSecurityCategories() {
        return securityCategories;
    }

    public void setSecurityCategories(String securityCategories) {
        this.securityCategories = securityCategories;
    }

    public String getAppCategoryOnInstall() {
        return appCategoryOnInstall;
    }

    public void setAppCategoryOnInstall(String appCategoryOnInstall) {
        this.appCategoryOnInstall = appCategoryOnInstall;
    }

    public String getSecurityAuthorizationStatus() {
        return securityAuthorizationStatus;
    }

    public void setSecurityAuthorizationStatus(String securityAuthorizationStatus) {
        this.securityAuthorizationStatus = securityAuthorizationStatus;
    }
    public String getDeliveryPolicy() {
        return deliveryPolicy;
    }

    public void setDeliveryPolicy(String deliveryPolicy) {
        this.deliveryPolicy = deliveryPolicy;
    }

    public String getUploadQuota() {
        return uploadQuota;
    }

    public void setUploadQuota(String uploadQuota) {
        this.uploadQuota = uploadQuota;
    }



    /**
     * List of declared aliases
     */
    private List<String> aliases=null;
    private String currentAlias=null;

    /**
     * Return the list of aliases
     * @return
     */
    public List<String> getAliases() {
        return aliases;
    }


    public String getCurrentAlias() {
        return currentAlias;
    }

    public void setCurrentAlias(String currentAlias) {
        this.currentAlias = currentAlias;
    }

    /**
     * Check alias is a declared alias. returns alias to use if there was a match
     * @param alias
     * @return
     */
    public String isAliasAvailable(String alias){
        String als=null;
        if (alias!=null){
            // The match is exact and case-sensitive. A null alias or no match returns null;
            // otherwise the stored element equal to the argument is returned.
            for (int i=0;i<getAliases().size();i++){
                String el=getAliases().get(i);
                if (el.equals(alias)){
                    als=el;
                    break;
                }
            }
        }
        return als;
    }

    /**
     * Returns the list of alias declared with at least a local path and a remote path and a sync schedule
     * @param preferences
     * @param bypassDirectoriesCheck
     * @return
     */
    public List<String> getScheduledAliases(SharedPreferences preferences, boolean bypassDirectoriesCheck){
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    // Loading an alias overwrites this object's per-alias fields, so the getters
                    // below return that alias's values.
                    this.load(preferences, alias);
                    // Check for local and remote mandatory for sync
                    String syncLocalDirectoryStr=this.getSyncLocalDirectory();
                    String syncRemoteDirectoryStr=this.getSyncRemoteDirectory();
                    if (syncLocalDirectoryStr==null||syncLocalDirectoryStr.length()==0||syncRemoteDirectoryStr==null||syncRemoteDirectoryStr.length()==0){
                        continue;
                    }
                    // Only the local directory must exist, and the check is skipped when
                    // bypassDirectoriesCheck is true. The remote directory only has to be
                    // non-empty.
                    LocalTFile syncLocalDirectory=new LocalTFile(new File(syncLocalDirectoryStr));
                    if (!bypassDirectoriesCheck && !syncLocalDirectory.exists()){
                        continue;
                    }
                    String syncScheduleStr=this.getSyncSchedule();
                    // A schedule of "none" counts as unscheduled, just like null or empty.
                    if (syncScheduleStr==null||syncScheduleStr.length()==0||syncScheduleStr.equals("none")){
                        continue;
                    }
                    lst.add(alias);
                }
            }finally{
                // Reloads the alias that was active before the loop. When none was set, the fields
                // keep the values of the last alias visited.
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }


    /**
     * Replace old home folder by new home folder in all login definitions
     * @param preferences
     * @param oldHome
     * @param newHome
     * @param ctx
     * @return the number of logins updated
     */
    public int replaceHomeFolder(SharedPreferences preferences, TFile oldHome, TFile newHome, Context ctx){
        int replaced=0;
        this.load(preferences);

        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    boolean found=false;
                    String alias=it.next();
                    this.load(preferences, alias);

                    // Process local directory
                    TFile localDir=Conf.loadLocalDirForBrowse(getLocalDirectory(), ctx, null, null, true);
                    // A directory backed by a document file is rebuilt with mkDirs from the stored
                    // relative directory under oldHome. Its path can then be compared with oldHome
                    // below.
                    if ((localDir instanceof LocalTFile)&&(((LocalTFile)localDir).getDocumentFile()!=null)){
                        String relativeLocalDir= getLocalRelativeDirectory();
                        if (relativeLocalDir!=null&&relativeLocalDir.length()>0){
                            localDir=LocalTFileSystem.mkDirs(ctx, oldHome, relativeLocalDir);
                        }
                    }
                    if (localDir!=null){
                        String localDirStr=localDir.toPATH();
                        String oldHomeStr=oldHome.toPATH();
                        if (localDirStr!=null&&oldHomeStr!=null&&localDirStr.startsWith(oldHomeStr)){
                            // Example: with oldHome "/sdcard/Old" and localDir
                            // "/sdcard/Old/s3/docs", relativePath is "/s3/docs", which is then
                            // recreated under newHome.
                            String relativePath=localDirStr.substring(oldHomeStr.length());
                            TFile newLocalDir=LocalTFileSystem.mkDirs(ctx, newHome, relativePath);
                            if (newLocalDir!=null){
                                this.setLocalDirectory(newLocalDir.getAbsolutePath());
                                found=true;
                            }
                        }
                    }
                    // Process local sync directory
                    TFile localSyncDir=Conf.loadLocalDirForBrowse(getSyncLocalDirectory(), ctx, null, null, true);
                    if ((localSyncDir instanceof LocalTFile)&&(((LocalTFile)localSyncDir).getDocumentFile()!=null)){
                        String relativeSyncLocalDir= getSyncLocalRelativeDirectory();
                        if (relativeSyncLocalDir!=null&&relativeSyncLocalDir.length()>0){
                            localSyncDir=LocalTFileSystem.mkDirs(ctx, oldHome, relativeSyncLocalDir);
                        }
                    }
                    if (localSyncDir!=null){
                        String localSyncDirStr=localSyncDir.toPATH();
                        String oldHomeStr=oldHome.toPATH();
                        if (localSyncDirStr!=null&&oldHomeStr!=null&&localSyncDirStr.startsWith(oldHomeStr)){
                            String relativePath=localSyncDirStr.substring(oldHomeStr.length());
                            TFile newLocalSyncDir=LocalTFileSystem.mkDirs(ctx, newHome, relativePath);
                            if (newLocalSyncDir!=null){
                                this.setSyncLocalDirectory(newLocalSyncDir.getAbsolutePath());
                                found=true;
                            }
                        }
                    }

                    // The alias is saved only when at least one of its directories moved. The
                    // count is per login, so a login whose local and sync directories both moved
                    // adds 1.
                    if (found) {
                        // Save conf.
                        this.save(preferences);
                        replaced++;
                    }
                }
            }finally{
                // Unlike the lookup methods, this one saves the previously active alias again
                // after reloading it.
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                    this.save(preferences);
                }
            }
        }

        return replaced;
    }

    /**
     * Return the list of extids in the declared aliases
     * @param preferences
     * @return
     */
    public synchronized List<String> getInstalledExtId(SharedPreferences preferences){
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String extID=this.getExtid();
                    // Aliases without an extid are skipped. Duplicates are kept, so two aliases
                    // with the same extid list it twice.
                    if (extID!=null&&extID.length()>0){
                        lst.add(extID);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }

    /**
     * Return the list of aliases for given extid
     * @param preferences
     * @param id
     * @return
     */
    public synchronized List<String> getAliasesByExtId(SharedPreferences preferences, String id){
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String extID=this.getExtid();
                    // The match ignores case. A null id matches nothing, because
                    // equalsIgnoreCase(null) is false.
                    if (extID!=null&&extID.equalsIgnoreCase(id)){
                        lst.add(alias);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }



    /**
     * Return the list of aliases for given widget id
     * @param preferences
     * @param id
     * @return
     */
    public synchronized List<String> getAliasesByWidgetId(SharedPreferences preferences, String id){
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        // A null or empty widget id returns an empty list without loading any alias.
        if (als!=null&&als.size()>0 && id!=null && id.length()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String widgetID=this.getWidgetid();
                    if (widgetID!=null&&widgetID.equalsIgnoreCase(id)){
                        lst.add(alias);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }


    /**
     * Convert list to comma separated string
     * @param lst
     * @return
     */
    private String convertListToString(List<String> lst){
        String ret="";
        if (lst!=null&&lst.size()>0){
            for (int i=0;i<lst.size();i++){
                // For ["a","b"] this builds "a,b," and the trailing comma is trimmed below, giving
                // "a,b".
                ret+=lst.get(i)+",";
            }
            if (ret.endsWith(",")){
                ret=ret.substring(0, ret.length()-1);
            }
        }
        return ret;
    }

    /**
     * Convert comma separated string to list
     * @param value
     * @return
     */
    private List<String> convertStringToList(String value){
        List<String> lst=new ArrayList<String>();
        if (value!=null&&value.length()>0){
            // StringTokenizer skips empty tokens, so "a,,b" reads back as [a, b]. A null or empty
            // value gives an empty list.
            StringTokenizer st=new StringTokenizer(value,",");
            while (st.hasMoreTokens()){
                String token=st.nextToken();
                lst.add(token);
            }
        }
        return lst;
    }


    /**
     * File filters for allowed file names
     */
    private TFileFilter fileFilter=null;
    /**
     * Folder filters for allowed folder names
     */
    private TFileFilter folderFilter=null;

    public boolean checkAllowedFile(TFile file){
        boolean ret=true;
        // With no file filter, everything passes, including folders even when a folder filter is
        // set. Types other than 0 and 1 always pass.
        if (fileFilter!=null&&file!=null){
            // Type 0: file, type 1: folder
            if (file.getType()==0){
                ret=fileFilter.isAccepted(file);
            } else if (file.getType()==1){
                if (folderFilter!=null){
                    ret=folderFilter.isAccepted(file);
                }
            }
        }
        return ret;
    }

    /**
     * Set the sync type of the given file from the configured sync folders, sync type and exclusions.
     * @param file
     * @param ctx
     */
    public void checkSyncFolder(TFile file, Context ctx){
        if (file!=null){
            String sLocalDir=getSyncLocalDirectory();
            String sRemoteDir=getSyncRemoteDirectory();
            String sType=getSyncType();
            String path=file.getAbsolutePath();
            // Nothing changes unless the path, both sync directories and the sync type are all
            // non-empty. In that case the file keeps whatever sync type it had.
            if (path!=null&&path.length()>0 && sLocalDir!=null&&sLocalDir.length()>0 && sRemoteDir!=null&&sRemoteDir.length()>0 && sType!=null&&sType.length()>0){
                // Remove trailing "/"
                String fixedPath=path;
                // Only folder paths lose a trailing "/". Both sync roots also lose one, so
                // "/sdcard/sync/" matches "/sdcard/sync".
                if (file.getType()==1&&fixedPath.endsWith("/")){
                    fixedPath=fixedPath.substring(0,path.length()-1);
                }
                if (sLocalDir.endsWith("/")){
                    sLocalDir=sLocalDir.substring(0, sLocalDir.length()-1);
                }
                if (sRemoteDir.endsWith("/")){
                    sRemoteDir=sRemoteDir.substring(0, sRemoteDir.length()-1);
                }
                if (file instanceof LocalTFile){
                    // At the sync root, the side named by the type gets 0 and the opposite side
                    // gets 1. "mirrorboth" gives 0 on both sides, and any other type gives -1.
                    if (sLocalDir.equals(fixedPath)){
                        if (sType.equals("mirrorlocal")){
                            ((LocalTFile)file).setSyncType(0);
                        } else if (sType.equals("mirrorremote")){
                            ((LocalTFile)file).setSyncType(1);
                        } else if (sType.equals("mirrorboth")){
                            ((LocalTFile)file).setSyncType(0);
                        }else{
                            ((LocalTFile)file).setSyncType(-1);
                        }
                    }else{
                        // Below or outside the root, only "mirrorlocal" can mark a local entry as
                        // excluded (3). The lookup uses the untrimmed path, so exclusion entries
                        // must equal getAbsolutePath exactly.
                        if (sType.equals("mirrorlocal")){
                            String found=isInList(getSyncExcludeLocalDirectory(), path);
                            // 3: excluded from sync
                            if (found!=null){
                                ((LocalTFile)file).setSyncType(3);
                            }else{
                                ((LocalTFile)file).setSyncType(-1);
                            }
                        }else{
                            ((LocalTFile)file).setSyncType(-1);
                        }
                    }
                } else if (file instanceof S3RemoteTFile){
                    if (sRemoteDir.equals(fixedPath)){
                        if (sType.equals("mirrorremote")){
                            ((S3RemoteTFile)file).setSyncType(0);
                        } else if (sType.equals("mirrorlocal")){
                            ((S3RemoteTFile)file).setSyncType(1);
                        } else if (sType.equals("mirrorboth")){
                            ((S3RemoteTFile)file).setSyncType(0);
                        } else{
                            ((S3RemoteTFile)file).setSyncType(-1);
                        }
                    }else{
                        // Mirror of the local case: only "mirrorremote" can mark a remote entry as
                        // excluded. The lookup uses the untrimmed path.
                        if (sType.equals("mirrorremote")){
                            String found=isInList(getSyncExcludeRemoteDirectory(), path);
                            if (found!=null){
                                ((S3RemoteTFile)file).setSyncType(3);
                            }else{
                                ((S3RemoteTFile)file).setSyncType(-1);
                            }
                        }else{
                            ((S3RemoteTFile)file).setSyncType(-1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check sync folders are set and all selected files are under the sync folder or already excluded.
     * @param files
     * @param lfs
     * @return
     */
    public boolean canExcludeFromSync(List<TFile> files, TFileSystem lfs){
        boolean ret=false;
        if (files!=null&&files.size()>0){
            String syncLocalDirectory=getSyncLocalDirectory();
            String syncRemoteDirectory=getSyncRemoteDirectory();

            // The first file decides whether the local or the remote rules apply. The remaining
            // files are checked against that same side's root.
            TFile file=files.get(0);
            if (syncLocalDirectory!=null&&syncLocalDirectory.length()>0&&syncRemoteDirectory!=null&&syncRemoteDirectory.length()>0&&file!=null){
                if (file instanceof LocalTFile){
                    // Local entries can be excluded only under "mirrorlocal", and remote entries
                    // only under "mirrorremote". Any other type returns false.
                    if (getSyncType().equals("mirrorlocal")){
                        ret=true;
                        // Every entry must be under local sync folder or already excluded
                        for (TFile f:files){
                            String path=f.getAbsolutePath();
                            // The root itself, a null path, or a path outside the root blocks the
                            // result, unless the entry is already excluded (3). That exception
                            // lets an exclusion be toggled back off. The roots are not trimmed of
                            // "/" here, unlike in checkSyncFolder.
                            if ((path == null ||path.equals(syncLocalDirectory) ||!path.startsWith(syncLocalDirectory)) && f.getSyncType()!=3){
                                    LogHelper.d(TAG, "Cannot exclude local: "+path+"/"+syncLocalDirectory);
                                    ret=false;
                                break;
                            }
                            LogHelper.d(TAG, "Can exclude local: "+path);
                        }
                    }
                }else if (file instanceof S3RemoteTFile){
                    if (getSyncType().equals("mirrorremote")){
                        ret=true;
                        // Every entry must be under remote sync folder or already excluded
                        for (TFile f:files){
                            String path=f.getAbsolutePath();
                            if ((path == null ||path.equals(syncRemoteDirectory) ||!path.startsWith(syncRemoteDirectory)) && f.getSyncType()!=3){
                                LogHelper.d(TAG, "Cannot exclude remote: "+path);
                                ret=false;
                                break;
                            }
                            LogHelper.d(TAG, "Can exclude remote: "+path);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Toogle exclusion
     * @param list
     * @param path
     */
    public void toogleExcludeSync(List<String> list, String path){
        // A present entry is removed and a missing one is appended. A null path is never found, so
        // it gets appended.
        String found=isInList(list, path);
        if (found!=null) {
            list.remove(found);
        }else{
            list.add(path);
        }
    }

    /**
     * Check existence in list and return found element
     * @param list
     * @param item
     * @return
     */
    private String isInList(List<String> list, String item){
        String found=null;
        if (item!=null) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                // The match is exact and case-sensitive. The list must be non-null when item is
                // non-null.
                if (candidate.equals(item)) {
                    found = candidate;
                    break;
                }
            }
        }
        return found;
    }


    private String serializeFileList(List<String> list){
        StringBuffer sb=new StringBuffer();
        if (list!=null&&list.size()>0){
            Iterator<String> it=list.iterator();
            while (it.hasNext()){
                sb.append("file://").append(it.next());
                if (it.hasNext()){
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
    private List<String> deserializeFileList(String value){
        List<String> list=new ArrayList<String>();
        if (value!=null&&value.length()>0){
            String tokens[]=value.split(",file://");
            for (String token:tokens){
                // Only the first token still has the prefix, because the split consumed it on all
                // the others.
                if (token.startsWith("file://")){
                    token=token.substring("file://".length(),token.length());
                }
                list.add(token);
            }
        }
        return list;
    }

    public String getLanguageSuffix(){
        return Conf.getLanguageSuffix(this.getLanguage());
    }
    public String getRemoteListFilename(){
        // The name depends on the configured language through Conf.getLanguageSuffix, as does the
        // messages file name below.
        return "list"+getLanguageSuffix()+".json";
    }
    public String getRemoteMessagesFilename(){
        return "messages"+getLanguageSuffix()+".json";
    }

    public String getAppCategory(){
        return "";
    }

    public URL getMembershipUrl(String ms){
        return null;
    }
}
