/*
 * Keeps key/value Data rows in the local DB in step with the server. init runs syncDatas once per
 * process, which pulls server rows and merges them by version, and records the outcome in the
 * shared static sStatus. setData writes locally and resets the row's state. sendDatas later
 * uploads the rows returned by getDatasByNotSync and marks them synced on success; when the server
 * answers failure it pulls the server copy with syncDatas instead. Uploads need the token saved by
 * Init, so they are skipped while no token is stored.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import net.dravivan.sdk.AppC.OnInitListener;
import net.dravivan.sdk.AppC.Status;
import net.dravivan.sdk.model.Data;

import org.json.JSONArray;
import org.json.JSONObject;

//this is not public
final class DataStore {

  /*lock*/
  private static final Object _LOCK = new Object();

  /**
   * Shared by all instances: NONE until the first init, LOADING while its pull runs, then SUCCESS
   * or FAILURE; nothing in this class sets it back to NONE.
   */
  static volatile Status sStatus = Status.NONE;

  void init(final Context context, final OnInitListener onInitListener) {

    synchronized (_LOCK) {

      // Any status but NONE, FAILURE included, is reported back at once, so only the first call in
      // a process starts a pull.
      if (sStatus != Status.NONE) {
        onInitListener.onStarted(sStatus);
        return;
      }

      sStatus = Status.LOADING;

      try {
        Utils.connThread(new Runnable() {
          @Override
          public void run() {

            boolean checked = syncDatas(context);

            if (checked) {
              sStatus = Status.SUCCESS;
              onInitListener.onStarted(sStatus);
            } else {
              sStatus = Status.FAILURE;
              onInitListener.onStarted(sStatus);
            }
          }
        });
      } catch (Exception e) {
        // Reached only when Utils.connThread itself throws, so the failure is reported on the
        // calling path.
        sStatus = Status.FAILURE;
        onInitListener.onStarted(sStatus);
      }
    }
  }

  Data getData(Context context, String key) {

    DB db = new DB(context);
    return db.findDataByKey(key);
  }

  ArrayList<Data> getDatas(Context context) {

    DB db = new DB(context);
    return db.getDatas();
  }

  void setData(Context context, String key, String value) {

    DB db = new DB(context);
    Data data = db.findDataByKey(key);
    if (data == null) {

      //nullの場合は新規作成
      data = new Data(key, value);
      db.createData(data);
    } else {
      // An existing row keeps its ver and only its value changes. Setting state back to STATE_INIT
      // takes it off STATE_SYNCED, which is the state a successful upload writes.
      data.value = value;
      data.state = Data.STATE_INIT;
      db.storeData(data);
    }
  }

  void sendDatas(Context context) {
    sendDatas(context, false);
  }

  void sendDatas(final Context context, boolean retry) {

    final DB db = new DB(context);
    final ArrayList<Data> datas = db.getDatasByNotSync();
    if (datas == null || datas.isEmpty()) {
      return;
    }

    final String token = Preference.getToken(context);
    //tokenが無ければ諦める(init後なので)
    if (TextUtils.isEmpty(token)) {
      return;
    }

    Utils.connThread(new Runnable() {
      @Override
      public void run() {

        JSONObject jsonReq;
        JSONObject jsonRes;

        //Req
        jsonReq = new JSONObject();
        try {
          JSONArray jsons = Data.toJsons(datas);
          jsonReq.put("datastores", jsons);
        } catch (Exception e) {
          //no
        }

        //put puts
        jsonRes = null;
        try {
          jsonRes = Http.put(Const.API_DATAS_PUTS, jsonReq);
        } catch (Exception e) {
          jsonRes = null;
        }

        if (jsonRes == null) {
          //no recovery
          return;
        }

        try {

          String result = jsonRes.getString("result");

          switch (result) {

            case "success":

              for (Data data : datas) {
                // A row still at VER_INIT becomes VER_SYNCED; any other ver, such as one taken
                // from a server pull, is kept.
                data.ver = (data.ver == Data.VER_INIT) ? Data.VER_SYNCED : data.ver;
                data.state = Data.STATE_SYNCED;
                // A value changed during the upload stays unsent; see DB.storeDataSent.
                db.storeDataSent(data);
              }

              break;

            case "failure":
              // The server rejected the batch, so its copy is pulled. Rows with a higher server
              // ver are overwritten and marked synced, and the others keep their state.
              syncDatas(context);
              break;

            default:
              break;
          }

        } catch (Exception e) {
          //no
        }
      }
    });
  }

  boolean syncDatas(Context context) {

    JSONObject jsonRes;

    //get puts
    jsonRes = null;
    try {
      jsonRes = Http.get(Const.API_DATAS_GETS);
    } catch (Exception e) {
      jsonRes = null;
    }

    try {

      if (jsonRes == null) {
        return false;
      }

      if (!jsonRes.getString("result").equals("success")) {
        return false;
      }

      JSONArray jsons = jsonRes.getJSONArray("datastores");

      ArrayList<Data> datas = Data.toDatas(jsons);

      DB db = new DB(context);

      for (Data data : datas) {

        Data localData = db.findDataByKey(data.key);
        if (localData == null) {

          localData = new Data(data.key, data.value, data.ver, Data.STATE_SYNCED);
          db.createData(localData);
        } else {

          // The server wins only with a strictly higher ver. Local ver 2 against server ver 3
          // takes the server value, but equal vers keep the local value, including an unsent edit.
          if (data.ver > localData.ver) {
            localData.value = data.value;
            localData.ver = data.ver;
            localData.state = Data.STATE_SYNCED;
            db.storeData(localData);
          }
        }
      }

      return true;
    } catch (Exception e) {
      // Rows merged before the exception stay stored; the caller only sees false.
      return false;
    }
  }

  void removeDatas(Context context) {

    DB db = new DB(context);
    db.removeDatas();
  }
}
