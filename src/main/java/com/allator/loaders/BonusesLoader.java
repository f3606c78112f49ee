/*
 * Downloads the bonus list, asking for up to 1000 entries for either the guest id or the user id,
 * stores it and reports completion by broadcast. load() records the storage path in updateOnly
 * before posting. The response handler reads that field only when the response arrives, so a
 * second load() on the same instance before then switches the path for both. After either write,
 * the BONUS status is updated and LoadBonuses is broadcast with no extras.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.Bonus;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BonusesLoader
{
    private final String TAG = BonusesLoader.class.getName();
	private OkHttpClient client = ConnectionManager.getClient();
	private ParamsBuilder paramsBuilder;
	/**
	 * true selects DaoUtils.writeBonuses; false selects writeBonuses2.
	 */
	private boolean updateOnly;

	/**
	 * load() starts the builder again from the API key, so the parameters of an earlier load do
	 * not repeat.
	 */
	public BonusesLoader() {
		this.paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
	}

	public void load(Context context, boolean updateOnly)
	{
	    this.updateOnly = updateOnly;
	    paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
	    paramsBuilder.addName("limit").addVal(1000);
	    // With AUTH_KEY null the guest id is sent, otherwise user_id; a request never carries
	    // both.
	    if (UserInfo.AUTH_KEY == null) {
			paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
		} else {
			paramsBuilder.addName("user_id").addVal(UserInfo.USER_ID);
		}
	    String params = paramsBuilder.build();

		Request.Builder request = new Request.Builder().url("https://api.mallservice.example/bonus/list")
				.post(RequestBody.create(Constants.FORM, params));

		client.newCall(request.build())
				.enqueue(new BaseHandler(context, new BonusesResponseHandler()));
	}

	private class BonusesResponseHandler extends HandleRouter {
		@Override
		protected void handle(Response response) throws Exception {
			String jsonBody = response.body().string();

			Gson gson = new GsonBuilder()
					.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
					.create();

			JsonReader reader = new JsonReader(new StringReader(jsonBody));
			reader.setLenient(true);

			// The anonymous TypeToken keeps the List<Bonus> element type, which a plain List.class
			// would lose to erasure.
			List<Bonus> bonuses = gson.fromJson(reader, new TypeToken<List<Bonus>>() {
			}.getType());

			if(updateOnly) {
				DaoUtils.writeBonuses(bonuses);
			} else {
				Log.i(TAG, "writeBonuses2");
				DaoUtils.writeBonuses2(bonuses);
			}
			// The BONUS status is marked whichever write ran, and before the broadcast.
			DaoUtils.updateStatus(Status.TAG.BONUS);

			Intent intent = new Intent(ActionsEnum.LoadBonuses.name());

			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
