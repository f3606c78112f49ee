/*
 * Fetches bonus transactions, transactions, transaction types and transaction events from the
 * server with form-encoded POSTs on the shared OkHttp client. Each public method rebuilds the
 * shared paramsBuilder field and enqueues a call. Its HandleRouter subclass parses the reply with
 * createGson and a lenient JsonReader. Bonus and transaction lists are kept in the two list fields
 * and announced with a local broadcast, after which callers read them through the getters. Types
 * and events are written through DaoUtils and trigger no broadcast. Requests run asynchronously,
 * so each list field stays null until its first reply has been handled.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.BonusTransaction;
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

public class TransactionLoader {

    private ParamsBuilder paramsBuilder;
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Each bonus reply replaces this list rather than merging into it. It stays null until the
     * first reply.
     */
    private List<BonusTransaction> bonusTransactions;
    /**
     * Works like bonusTransactions and is filled by LoadTransactionResponseHandler.
     */
    private List<Transaction> transactions;

    /**
     * Sends auth_key and user_id with no guest fallback, so it expects a signed-in user. The flag
     * goes out as 1 for true and 0 for false, and at most 1000 entries are requested.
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
            // Events are requested only while the local event table is empty. Once any row is
            // stored, later calls skip the network.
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
            // A database error while counting is only printed: no request is made and the caller
            // is not told.
            ex.printStackTrace();
        }
    }

    /**
     * Unlike loadEvents, this sends the request on every call. The handler writes the returned
     * types through DaoUtils.writeTransactionTypes.
     */
    public void loadTypes(Context context) {
        try {
            paramsBuilder = new ParamsBuilder()
                    .addName("api_key")
                    .addVal(Constants.API_KEY);
            String params = paramsBuilder
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.mallhub.example/transaction/type/list")
                    .post(RequestBody.create(Constants.FORM, params))
                    .build();
            // Any exception raised while building or enqueuing the request is printed and not
            // passed to the caller.
            client.newCall(request).enqueue(new BaseHandler<>(context, new LoadTransactionTypesResponseHandler()));
        } catch (Exception ex) {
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
     * Returns the list from the last handled bonus reply, or null if none has arrived yet. Read it
     * after the LoadBonusTransaction broadcast.
     */
    public List<BonusTransaction> getBonusTransactions() {
        return bonusTransactions;
    }

    /**
     * Returns null until a transaction reply has been handled. Read it after the LoadTransaction
     * broadcast.
     */
    public List<Transaction> getTransactions() {
        return transactions;
    }

    private class LoadUserBonusResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            // string() consumes the body, so it can be read only once.
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            // In lenient mode the reader accepts slightly malformed JSON instead of throwing.
            jsonReader.setLenient(true);
            // The anonymous TypeToken keeps the element type BonusTransaction, which erasure would
            // otherwise drop.
            Type listType = new TypeToken<List<BonusTransaction>>() {}.getType();
            // The field is set before the broadcast below, so receivers that call
            // getBonusTransactions see the new list.
            bonusTransactions = gson.fromJson(jsonReader, listType);
            Intent intent = new Intent(ActionsEnum.LoadBonusTransaction.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Stores the types without any broadcast, so no receiver is told when they are written.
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
            // A parse failure throws before this assignment, leaving the previous list in place
            // and sending no broadcast.
            transactions = gson.fromJson(jsonReader, listType);
            Intent intent = new Intent(ActionsEnum.LoadTransaction.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Stores the fetched events through DaoUtils. Once written, they make later loadEvents calls
     * skip the request.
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
