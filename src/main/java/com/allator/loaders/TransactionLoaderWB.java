/*
 * Fetches bonus transactions, transactions, transaction types and transaction events from the
 * server with form-encoded POSTs on the shared OkHttp client. Bonus entries are parsed into
 * BonusTransactionWB. Each public method rebuilds the shared paramsBuilder field and enqueues a
 * call whose HandleRouter subclass reads the reply with createGson and a lenient JsonReader. Bonus
 * and transaction lists are kept in fields, announced with a local broadcast and read through the
 * getters afterwards. Types and events are written through DaoUtils, and each is downloaded only
 * while its local table is empty. Calls are asynchronous, so each list field stays null until its
 * first reply has been handled.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.BonusTransactionWB;
import com.allator.beans.Transaction;
import com.allator.beans.TransactionEvent;
import com.allator.beans.TransactionType;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransactionLoaderWB {

    private ParamsBuilder paramsBuilder;
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Typed as BonusTransactionWB, so the bonus reply is parsed into that bean. Each reply
     * replaces the list, which is null before the first one.
     */
    private List<BonusTransactionWB> bonusTransactions;
    /**
     * Filled by LoadTransactionResponseHandler and null until its first reply.
     */
    private List<Transaction> transactions;

    /**
     * Sends auth_key and user_id without a guest fallback, so it expects a signed-in user.
     * activated is encoded as 1 or 0, and the limit is 1000 entries.
     */
    public void loadUserBonus(Context context, boolean activated) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("auth_key")
                .addVal(UserInfo.AUTH_KEY)
                .addName("user_id")
                .addVal(UserInfo.USER_ID)
                .addName("activated")
                .addVal(activated ? 1 : 0)
                .addName("limit")
                .addVal(1000);
        String params = paramsBuilder
                .build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/transaction/bonus/list")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new LoadUserBonusResponseHandler()));
    }

    public void loadEvents(Context context)
    {
        try {
            // Requests events only while the local event table has no rows. After the first
            // successful write, later calls do nothing.
            long eventsCount = DaoUtils.getDbHelper().getTransactionEventDao().countOf();
            if (eventsCount == 0) {
                paramsBuilder = new ParamsBuilder()
                        .addName("api_key")
                        .addVal(Constants.API_KEY);
                String params = paramsBuilder
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.mallhub.example/transaction/event/list")
                        .post(RequestBody.create(Constants.FORM, params))
                        .build();
                client.newCall(request).enqueue(new BaseHandler<>(context, new LoadTransactionEventResponseHandler()));
            }
        } catch (Exception ex) {
            // A database error while counting is printed and no request is sent.
            ex.printStackTrace();
        }
    }

    public void loadTypes(Context context) {
        try {
            // Types follow the same rule as events: they are fetched only while their local table
            // is empty, so an existing type list is never refreshed from the server.
            long typesCount = DaoUtils.getDbHelper().getTransactionTypeDao().countOf();
            if (typesCount == 0) {
                paramsBuilder = new ParamsBuilder()
                        .addName("api_key")
                        .addVal(Constants.API_KEY);
                String params = paramsBuilder
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.mallhub.example/transaction/type/list")
                        .post(RequestBody.create(Constants.FORM, params))
                        .build();
                client.newCall(request).enqueue(new BaseHandler<>(context, new LoadTransactionTypesResponseHandler()));
            }
        } catch (Exception ex) {
            // A failure while counting or enqueuing is printed and skips the request without
            // informing the caller.
            ex.printStackTrace();
        }

    }

    /**
     * Requests up to 1000 transactions for the signed-in user. The reply replaces the transactions
     * field and is announced with LoadTransaction.
     */
    public void loadTransactions(Context context) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("auth_key")
                .addVal(UserInfo.AUTH_KEY)
                .addName("user_id")
                .addVal(UserInfo.USER_ID)
                .addName("limit")
                .addVal(1000);
        String params = paramsBuilder
                .build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/transaction/list")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new LoadTransactionResponseHandler()));
    }

    /**
     * Returns the last parsed bonus list, or null before any reply. Read it after the
     * LoadBonusTransaction broadcast.
     */
    public List<BonusTransactionWB> getBonusTransactions() {
        return bonusTransactions;
    }

    /**
     * Returns null until a transaction reply has been handled. Read it after LoadTransaction.
     */
    public List<Transaction> getTransactions() {
        return transactions;
    }

    private class LoadUserBonusResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            // string() reads and consumes the whole body, so it cannot be read again.
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            // In lenient mode the reader accepts slightly malformed JSON instead of throwing.
            jsonReader.setLenient(true);
            // The anonymous TypeToken keeps the element type BonusTransactionWB, which erasure
            // would otherwise lose.
            Type listType = new TypeToken<List<BonusTransactionWB>>() {}.getType();
            // Set before the broadcast, so a receiver that calls getBonusTransactions gets the new
            // list. If parsing throws, the old list stays and nothing is broadcast.
            bonusTransactions = gson.fromJson(jsonReader, listType);
            Intent intent = new Intent(ActionsEnum.LoadBonusTransaction.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Writes the types and sends no broadcast. Their presence in the database is what makes later
     * loadTypes calls skip the network.
     */
    private class LoadTransactionTypesResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            Type listType = new TypeToken<List<TransactionType>>(){}.getType();
            List<TransactionType> transactionTypes = gson.fromJson(jsonReader, listType);
            DaoUtils.writeTransactionTypes(transactionTypes);
        }
    }

    private class LoadTransactionResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            Type listType = new TypeToken<List<Transaction>>(){}.getType();
            // A parse failure throws before this assignment, so the previous list is kept and no
            // broadcast is sent.
            transactions = gson.fromJson(jsonReader, listType);
            Intent intent = new Intent(ActionsEnum.LoadTransaction.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Stores the events through DaoUtils without a broadcast. Once rows exist, loadEvents stops
     * requesting them.
     */
    private class LoadTransactionEventResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            Type listType = new TypeToken<List<TransactionEvent>>(){}.getType();
            List<TransactionEvent> transactionEvents = gson.fromJson(jsonReader, listType);
            DaoUtils.writeTransactionEvents(transactionEvents);
        }
    }

}
