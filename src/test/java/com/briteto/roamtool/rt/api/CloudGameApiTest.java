package com.briteto.roamtool.rt.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.briteto.jyengine.bs.OnApiRequestListener;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.rt.AESCBCUtil;
import com.briteto.roamtool.rt.GamePara;
import com.briteto.roamtool.rt.entity.costEntity;
import com.briteto.roamtool.rt.entity.playGameEntity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** C3, C6, E11, E13: the app's OpenApiRequest calls get their replies from the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudGameApiTest {
    private static final String PLAY = "https://www.playcloud.example/jyapi/playGame";
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final OnApiRequestListener listener = new OnApiRequestListener() {
        @Override
        public void onResponse(String body, int code, String msg) {
            replies.add(body);
        }

        @Override
        public void onFailure(Exception e) {
            replies.add("failure: " + e);
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void ticketOpensASessionThatTheHeartbeatCountsDownUntilItStops() throws Exception {
        RtConstants.userToken = "player-1";
        OpenApiRequest.playGame(PLAY, game("star_racer"), 0, listener);
        playGameEntity play = new Gson().fromJson(reply(), playGameEntity.class);
        assertEquals(200, play.status);
        JSONObject ticket = new JSONObject(AESCBCUtil.decrypt(play.data.result));
        int scId = ticket.getInt("sc_id");
        assertEquals("wss://www.roamhost.example/signal/game/" + scId, ticket.getString("signal_url"));

        OpenApiRequest.cost(scId, 1, listener);
        costEntity cost = new Gson().fromJson(reply(), costEntity.class);
        assertEquals(200, cost.status);
        assertEquals(59, cost.data.remain_times);

        OpenApiRequest.stopGame(scId, listener);
        assertEquals(200, new JSONObject(reply()).getInt("status"));
        OpenApiRequest.cost(scId, 1, listener);
        assertEquals(404, new JSONObject(reply()).getInt("status"));
    }

    private static GamePara game(String key) {
        GamePara para = new GamePara();
        para.game_key = key;
        return para;
    }

    private String reply() throws InterruptedException {
        String body = replies.poll(10, TimeUnit.SECONDS);
        if (body == null || body.startsWith("failure")) {
            throw new AssertionError(body);
        }
        return body;
    }
}
