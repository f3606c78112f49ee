/*
 * Logs in through the stub server, asks BonusDetailsLoader for bonus 1 and checks the ServerResult
 * carried in the "result" extra of the BonusRequest broadcast.
 */
package com.allator.loaders;

import static org.junit.Assert.assertEquals;

import com.allator.JobTest;
import com.allator.beans.ServerResult;

import org.junit.Test;

public class BonusLoadersTest extends JobTest {

    /** BonusDetailsLoader's BonusRequest carries the ServerResult BonusDetailsActivity reads, as the WB one's does. */
    @Test
    public void bonusRequestCarriesTheServerResult() {
        // The login comes first so the request goes out as a logged-in user.
        login(79001234568L);
        ServerResult result = await(() -> new BonusDetailsLoader().request(context, 1), ActionsEnum.BonusRequest)
                .get(ActionsEnum.BonusRequest.name()).getParcelableExtra("result");
        assertEquals(1, result.getResult());
        assertEquals(0, result.getActivated());
    }
}
