/*
 * Backs up and restores three preference-backed lists (bookmarks, downloads and favorites) through
 * a server, keyed by the Google account id. onCreate wires the buttons, then initGoogleSignin
 * reuses an account that is already signed in. The save and restore buttons set last_action to 2
 * or 3, then either start the sign-in flow or go straight to useGoogleAccount. A sign-in result
 * returns through onActivityResult and handleSignInResult, which pass last_action on.
 * useGoogleAccount stores and shows the account, then either asks and uploads the JSON built by
 * getData, or downloads into data1 to data3 and asks before writing them back.
 */
package com.stack.booklib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BackupActivity extends Activity {
    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInOptions gso;

    /**
     * Current signed-in account; null means save and restore must go through the sign-in flow
     * first. useGoogleAccount sets it and doLogOut clears it.
     */
    GoogleSignInAccount account;

    /**
     * Arrays from the last restore download, held between the loadData callback and the confirm
     * button in askRestoreData: data1 bookmarks, data2 downloads, data3 favorites.
     */
    JSONArray data1;
    JSONArray data2;
    JSONArray data3;

    TextView txtAccount;
    View logOut;


    /**
     * Request code that onActivityResult matches to pick out the sign-in result.
     */
    final int RC_SIGN_IN = 1288;

    /**
     * Pending action carried across the asynchronous sign-in: 2 upload, 3 restore, while 1 is
     * passed only by initGoogleSignin to show the account without acting.
     */
    int last_action = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.backup_activity);
        txtAccount=findViewById(R.id.txtAccount);
        // Stays hidden until useGoogleAccount has an account to show.
        txtAccount.setVisibility(View.INVISIBLE);

        View btn = findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        logOut=findViewById(R.id.btnLogout);
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogOut();
            }
        });
        View saveData=findViewById(R.id.btnSave);
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                last_action=2;
                if(account==null)startGoogleSignin();
                else useGoogleAccount(account, last_action);
            }
        });
        // Hides the save button when all three lists are empty, since there is nothing to upload;
        // restore stays available.
        if(Tools.getBookmarks(this).size()==0 && Tools.getDownloads(this).size()==0 && Tools.getFavorites(this).size()==0){
            saveData.setVisibility(View.INVISIBLE);
        }
        View restoreData=findViewById(R.id.btnRestore);
        restoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                last_action=3;
                if(account==null)startGoogleSignin();
                else useGoogleAccount(account, last_action);
            }
        });
        // Runs last, after logOut and txtAccount are assigned, because useGoogleAccount may run at
        // once and touches both views.
        initGoogleSignin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if(requestCode==RC_SIGN_IN){
            Log.i("***GOOGLE","ACTIVITY RESULT");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    void initGoogleSignin(){
        Log.i("***GOOGLE","START");
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // With no earlier sign-in this is null and nothing else happens; otherwise action 1 only
        // updates the display.
        account= GoogleSignIn.getLastSignedInAccount(this);
        if(account!=null)useGoogleAccount(account, 1);
    }
    void startGoogleSignin(){
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through onActivityResult with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException; this local shadows the field,
            // which useGoogleAccount assigns.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            useGoogleAccount(account, last_action);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("**GOGGLE", "signInResult:failed code=" + e.getStatusCode());
            // Passing null makes useGoogleAccount show the login error toast and return, leaving
            // the field unchanged.
            useGoogleAccount(null, last_action);
        }
    }

    void useGoogleAccount(GoogleSignInAccount gid, int action){
        if(gid==null){
            Toast.makeText(this, R.string.backup_login_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only with a non-null account, so the logout button appears only once someone is
        // signed in.
        logOut.setVisibility(View.VISIBLE);
        account=gid;
        Log.i("***USE ACCOUNT", "ACT:"+action+" GID:"+account.getId()+"  MAIL:"+account.getEmail());
        txtAccount.setText(getString(R.string.backup_acc)+account.getEmail());
        txtAccount.setVisibility(View.VISIBLE);
        // Any other action, such as 1 from initGoogleSignin, stops after updating the display.
        if(action==2)askUploadData();
        else if(action==3)loadData();
    }
    void doLogOut(){
        if(account!=null){
            txtAccount.setVisibility(View.INVISIBLE);
            // Both calls return Tasks that are not awaited; the field is cleared at once, so the
            // next save or restore starts a fresh sign-in.
            mGoogleSignInClient.revokeAccess();
            mGoogleSignInClient.signOut();
            account=null;
        }
        // Hidden even when no account was set.
        logOut.setVisibility(View.INVISIBLE);

    }

    void uploadData(){
        // Horizontal, determinate and non-cancelable, and handed to Ion as an upload progress
        // dialog, so the user cannot leave while the body is being sent.
        final ProgressDialog pd=new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        // Posts the account id and each list as a JSON array string in a form body.
        Ion
            .with(this)
            .load(util.ereading_host+"/backup/set.php")
            .uploadProgressDialog(pd)
            .setBodyParameter("gid", account.getId())
            .setBodyParameter("data1", getData(Tools.BOOKMARKS_PREF))
            .setBodyParameter("data2", getData(Tools.DOWNLOADS_PREF))
            .setBodyParameter("data3", getData(Tools.FAVORITES_PREF))
            .asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    Log.i("***SAVE DATA", "RES:"+result);
                    if(pd!=null)pd.dismiss();
                    // Without an exception, any response body counts as success and nothing is
                    // shown.
                    if(e!=null) Toast.makeText(BackupActivity.this, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
            });

        // Shown after the request is queued; both outcomes of the callback dismiss it.
        pd.show();
    }

    /**
     * Reads the preference file named package name plus prefKey and parses each value as a JSON
     * object; for example, two entries holding {"id":1} and {"id":2} give "[{"id":1},{"id":2}]" in
     * the map's iteration order. A value that is not a string, or not valid JSON, throws and makes
     * the whole method return an empty string.
     */
    String getData(String prefKey){
        JSONArray data=new JSONArray();
        try{
            SharedPreferences sPref = getSharedPreferences(getPackageName() + prefKey, MODE_PRIVATE);
            Map<String, ?> prefsMap = sPref.getAll();
            Set<String> prefsMapKeys = prefsMap.keySet();
            Iterator<String> prefsMapKeysIterator = prefsMapKeys.iterator();
            while (prefsMapKeysIterator.hasNext()) {
                String currentKey = prefsMapKeysIterator.next();
                String doc = sPref.getString(currentKey, null);
                if(doc!=null){
                    JSONObject d=new JSONObject(doc);
                    data.put(d);
                }
            }
            return data.toString();
        }catch (Exception e){e.printStackTrace();}
        return "";
    }

    void loadData(){
        final ProgressDialog pd=new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate, unlike the upload dialog, and again not cancelable.
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        Ion
                .with(this)
                .load(util.ereading_host+"/backup/get.php?gid="+account.getId())
                .uploadProgressDialog(pd)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(pd!=null)pd.dismiss();
                try{
                    // Expects an object with an integer gid and three arrays. A missing key, a
                    // body that is not JSON, or a null result after a connection error all throw
                    // and land in the catch, which shows the connection toast instead of the
                    // restore dialog.
                    JSONObject o=new JSONObject(result);
                    int gid=o.getInt("gid");
                    data1=o.getJSONArray("data1");
                    data2=o.getJSONArray("data2");
                    data3=o.getJSONArray("data3");

                    Log.i("***LOAD DATA", "GID:"+gid+" BOOKMARKS:"+data1.length()+" DOWNLOADS:"+data2.length()+" FAVORITES:"+data3.length());

                    // Nothing is written yet; the arrays wait in the fields until the user
                    // confirms.
                    askRestoreData();

                }catch (Exception m){
                    m.printStackTrace();
                    Toast.makeText(BackupActivity.this, R.string.error_connection, Toast.LENGTH_LONG).show();
                }

            }
        });

        pd.show();
    }

    void askUploadData(){
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.backup_ask_upload))
            .setPositiveButton(R.string.backup_btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The upload starts before the dialog is dismissed; its progress dialog is
                    // independent of this one.
                    uploadData();
                    dialogInterface.dismiss();
                }
            })
            .setNeutralButton(R.string.backup_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .show();
    }
    void askRestoreData(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.backup_ask_restore))
                .setPositiveButton(R.string.backup_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each call catches its own exceptions, so a failure in one list does not
                        // stop the other two.
                        saveBookmarks(data1);
                        saveBooks(data2, 1);
                        saveBooks(data3, 2);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.backup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each item is turned back into a string, parsed by Bookmark.parseJson and passed to
     * Tools.addToBookmarks. An exception on one item ends the loop, and items already added stay.
     */
    void saveBookmarks(JSONArray bookmarks){
        try{
            for(int i=0; i<bookmarks.length(); i++){
                JSONObject o=bookmarks.getJSONObject(i);
                Bookmark b= Bookmark.parseJson(o.toString());
                Tools.addToBookmarks(this, b);
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Type 1 stores into downloads and 2 into favorites; any other value parses every item but
     * stores none. As in saveBookmarks, the first failing item stops the rest of the list.
     */
    void saveBooks(JSONArray books, int type){//type 1-downloads 2-favorites
        try{
            for(int i=0; i<books.length(); i++){
                JSONObject o=books.getJSONObject(i);
                Book b=Book.parseJson(o.toString());
                if(type==1)Tools.addToDownloads(this, b);
                if(type==2)Tools.addToFavorites(this, b);
            }
        }catch (Exception e){e.printStackTrace();}
    }


}
