/*
 * Collects the user's recorded answers from three local question tables, plus the "donenum_"
 * counters stored in shared preferences, into one delimited string. It posts that string as a
 * single multipart form field to the URL passed to execute() and shows the reply's "Result" field
 * in a toast. The flow is onPreExecute (spinner), then submitAnswers and collectAnswers on the
 * background thread, then showResult on the UI thread, which closes the spinner. If nothing is
 * collected or the request fails, a failure toast is shown.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.bbs.MessageEncryptor;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class AnswerSubmitTask extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and cancelled in showResult. AsyncTask runs these in that order, so
     * showResult always finds it set.
     */
    private ProgressDialog progressDialog;
    private Activity activity;

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the submission URL.
        return submitAnswers(params);
    }

    @Override
    protected void onPostExecute(String json) {
        showResult(json);
    }

    public AnswerSubmitTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("提交回复，请稍后...");
        progressDialog.show();

    }

    /**
     * Returns the raw reply body, or null. Null comes back when there is nothing to send or when
     * any step of the request throws, because the exception is swallowed.
     */
    protected String submitAnswers(String... urls) {

        String answers = collectAnswers();

        // collectAnswers returns "" when the database can't be opened or no table has answered
        // rows. Returning null here makes showResult show the failure toast.
        if(answers.equals("")){
            return null;
        }

        MessageEncryptor encryptor =new MessageEncryptor();


        String result=null;
        try {

            URL url = new URL(urls[0]);
            HttpURLConnection dataUrlconn = null;
            // Each part opens with "--" + boundary, and the closing line adds a trailing "--". The
            // Content-Type header below must carry this same value.
            String multiPartBoundary = "*****";



            dataUrlconn = (HttpURLConnection) url.openConnection();
            dataUrlconn.setDoInput(true);
            dataUrlconn.setDoOutput(true);
            dataUrlconn.setUseCaches(false);
            dataUrlconn.setRequestMethod("POST");
            dataUrlconn.setRequestProperty("Connection", "Keep-Alive");
            dataUrlconn.setRequestProperty("Charset", "UTF-8");
            dataUrlconn.setRequestProperty("appid", "50");
            // The header carries the encryptor's output for accountName and accountSecret, joined
            // by "|".
            dataUrlconn.setRequestProperty("message", encryptor.encrypt(AppConfig.accountName + "|" + AppConfig.accountSecret));
            dataUrlconn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + multiPartBoundary);

            DataOutputStream dos = new DataOutputStream(dataUrlconn.getOutputStream());

            dos.writeBytes("--" + multiPartBoundary + "\r\n");

            // The two CRLFs end the part headers; the field value starts on the next line.
            dos.writeBytes("Content-Disposition: form-data; name=\"content\";"
                            + "Content-Type:application/octet-stream" + "\r\n" + "\r\n");

            // URL-encoding turns the separators | , ^ @ into percent escapes and leaves only
            // ASCII, so writeBytes, which writes one byte per char, loses nothing.
            dos.writeBytes(URLEncoder.encode(answers, "utf-8") + "\r\n");

            dos.flush();
            dos.writeBytes("--" + multiPartBoundary + "--" + "\r\n");
            dos.flush();
            dos.close();
            // For error statuses this throws, which is caught, so the task reports failure.
            InputStream is = dataUrlconn.getInputStream();

            StringBuffer sb =new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            String line = null;
            // readLine drops line breaks, so a multi-line reply is joined into one line before
            // JSON parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result= sb.toString();
            reader.close();
            dataUrlconn.disconnect();

        } catch (Exception e) {

        }

        return result;
    }

    protected void showResult(String result) {
        progressDialog.cancel();

        if (null == result) {
            Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // If the reply isn't JSON or lacks "Result", the exception is swallowed and no
                // toast appears at all.
                result = jsonObject.getString("Result");
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }


        }
    }


    // Builds "table@quesid|myanswer,...^table@...^uddata@key|count,..."
    public String  collectAnswers() {

        // When this is null the method returns "" without touching preferences.
        SQLiteDatabase db = AppConfig.openDatabase(activity);

        if (null == db) {
            return "";
        }
        String result = "";
        // Segments appear in the result in this table order.
        String[] tablenames = new String[]{"exam", "zhenti", "zhentimoni"};
        int count = 0;

        for (int tableIndex = 0; tableIndex < tablenames.length; tableIndex++) {

            String tablename = tablenames[tableIndex];
            String quecols="";

            // Rows whose myanswer is -1 are skipped. Ordering by id keeps the pair order stable
            // between runs.
            String sql = "select quesid,myanswer from " + tablename + " where myanswer<>-1  order by id asc";
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {

                        // Only the first pair has no leading comma. For example, rows (101,2) and
                        // (102,0) give "101|2,102|0".
                        if (i == 0) {
                            quecols = quecols  + cursor.getInt(cursor.getColumnIndex("quesid")) + "|" + cursor.getInt(cursor.getColumnIndex("myanswer"));
                        } else {
                            quecols = quecols  + "," + cursor.getInt(cursor.getColumnIndex("quesid")) + "|" + cursor.getInt(cursor.getColumnIndex("myanswer"));
                        }
                        i++;
                    }
                    while (cursor.moveToNext());

                }
            } catch (Exception e) {

            } finally {
                // The cursor is closed on every path. If an error occurs partway through, the
                // pairs read so far stay in quecols and are still sent.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Tables with no pairs are left out. count works as a flag so that "^" goes only
            // between segments. For example, if exam and zhentimoni have rows but zhenti is empty,
            // the result is "exam@…^zhentimoni@…".
            if(!quecols.equals("")){
                quecols= tablename + "@" + quecols;

                if(count==0){
                    result=result+quecols;
                    count++;
                }else{
                    result=result+"^"+quecols;
                }

            }

        }

        // The counters are added only when at least one table produced answers. Otherwise "" is
        // returned even if counters exist.
        if(!result.equals("")){
            String uddata="";
            SharedPreferences preferences = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
            Map<String, ?> allFlags = preferences.getAll();
            int i=0;
            // Any key containing "donenum_" anywhere is included, in the map's iteration order.
            for (String key : allFlags.keySet()) {
                if (key.contains("donenum_")) {
                    int status = preferences.getInt(key, 0);

                    if(i==0){
                        uddata=uddata+key+"|"+status;
                    }else{
                        uddata=uddata+","+key+"|"+status;
                    }
                    i=i+1;
                }
            }
            if(!uddata.equals("")){
                result=result+"^"+ "uddata"+ "@" + uddata;
            }
        }


        // Reached only with a non-null db.
        db.close();

        return result;
    }


}
