/*
 * Checks the sharing text for each bill state. Five bills go into storage through one diff, and
 * each is read back and passed to getSharingMessage, whose text must match the expected one for
 * its state and fund.
 */
package com.syrodor;

import static org.junit.Assert.assertEquals;

import com.syrodor.storage.Storage;
import com.syrodor.view.bill.BillTestBase;

import org.junit.Test;

/** The text the bill's sharing panel hands on: per state, toman amount, link under the URL prefix. */
public class SharingMessageCenterTest extends BillTestBase {

    @Test
    public void messagePerStateWithTheBillsLink() {
        signIn(newNumber(), "Me");
        String t = time(1500000000000L), bills = "";
        String[] states = {"request", "pay", "reject", "unknown"};
        // States cycle by (id - 1) % 4, so bills 1 to 4 are request, pay, reject and unknown. Bill
        // 5 is a request again, but in fund 9, which the diff does not include.
        for (int id = 1; id <= 5; id++)
            bills += (id > 1 ? "," : "") + "{'bill_id':" + id + ",'fund_id':" + (id == 5 ? 9 : 5) + ",'code':'k" + id
                    + "','amount':'12345','note':'Gift','payer_number':'989120000000','state':'" + states[(id - 1) % 4]
                    + "','modified':'" + t + "'}";
        apply("{'funds':[{'fund_id':5,'name':'F','subtitle':'S','type':'generic','created':'" + t + "','modified':'" + t
                + "'}],'bills':[" + bills + "]}");
        String prefix = Preferences.getInstance().getUrlPrefix();
        // Amount '12345' must read as 1,234 toman in Persian digits, and the link takes the form
        // prefix/fund/bill-code, e.g. /5/1-k1. The unknown state and the bill of the missing fund
        // both give an empty text.
        String[] expected = {"Please pay ۱٬۲۳۴ تومان for Gift: " + prefix + "/5/1-k1",
                "۱٬۲۳۴ تومان for Gift was paid: " + prefix + "/5/2-k2",
                "The bill of ۱٬۲۳۴ تومان for Gift was canceled: " + prefix + "/5/3-k3", "", ""};
        for (int id = 1; id <= 5; id++)
            assertEquals(expected[id - 1], SharingMessageCenter.getSharingMessage(Storage.getInstance().getBill(id, id == 5 ? 9 : 5)));
    }
}
