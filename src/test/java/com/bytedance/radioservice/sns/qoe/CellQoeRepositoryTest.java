/*
 * Checks how CellQoeRepository files a QoE sample under each cell id: the MCC and MNC come from
 * the cell's operator numeric, and only cells of a known RAT are recorded.
 */
package com.bytedance.radioservice.sns.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.telephony.AccessNetworkConstants;

import com.bytedance.radioservice.sns.RadioCellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellQoeRepositoryTest {

    /**
     * Only id, PLMN and RAT vary between cells; each is in service with fixed signal values.
     */
    private static RadioCellInfo cell(long cellId, String plmn, int rat) {
        RadioCellInfo cell = new RadioCellInfo(null, null);
        cell.setCellId(cellId);
        cell.setOperatorNumeric(plmn);
        cell.setRatType(rat);
        cell.setIsOos(false);
        cell.setRsrp(-95);
        cell.setSnr(10);
        return cell;
    }

    private static RadioQoeInfo sample() {
        RadioQoeInfo qoe = new RadioQoeInfo();
        // Ten sent packets is the only field set on the sample.
        qoe.sendPackets = 10;
        return qoe;
    }

    @Test
    public void bucketTakesOperatorCodesFromTheCell() {
        CellQoeRepository repo = new CellQoeRepository();
        repo.updateCellQoe(sample(), cell(11L, "46001", AccessNetworkConstants.AccessNetworkType.EUTRAN), 0);
        repo.updateCellQoe(sample(), cell(22L, "310260", AccessNetworkConstants.AccessNetworkType.NGRAN), 0);
        // a cell of an unknown RAT is not recorded
        repo.updateCellQoe(sample(), cell(33L, "46000", AccessNetworkConstants.AccessNetworkType.UNKNOWN), 0);

        // "46001" splits into MCC 460 and MNC 1, the leading zero lost as an int, and the
        // six-digit "310260" into 310 and 260: the first three digits form the MCC and the rest
        // the MNC.
        assertEquals(460, repo.getCellQoeMap().get(11L).getMcc());
        assertEquals(1, repo.getCellQoeMap().get(11L).getMnc());
        assertEquals(310, repo.getCellQoeMap().get(22L).getMcc());
        assertEquals(260, repo.getCellQoeMap().get(22L).getMnc());
        assertNull(repo.getCellQoeMap().get(33L));
    }
}
