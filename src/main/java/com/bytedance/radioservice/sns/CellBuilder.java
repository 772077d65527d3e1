/*
 * Converts a platform CellInfo of one of six radio types into an immutable CellInfoData holding
 * cell id, PCI, ARFCN, RSRP and SINR. buildCellInfo dispatches on the runtime type to one private
 * builder per type. Fields a type does not supply are filled with 0. The sinr slot gets 255 for
 * GSM, WCDMA and TD-SCDMA.
 */
package com.bytedance.radioservice.sns;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;

/** 小区信息建造类，用于根据系统原始小区信息(CellInfo)提取出通用小区信息(CellInfoData)。 */
public class CellBuilder {
    /** 根据系统小区信息构建通用格式小区信息。 */
    public static CellInfoData buildCellInfo(CellInfo info) {
        // instanceof is false for null, so a null or unrecognised CellInfo falls through to an
        // all-zero CellInfoData instead of throwing.
        if (info instanceof CellInfoLte) {
            return buildCellInfoLte((CellInfoLte) info);
        } else if (info instanceof CellInfoNr) {
            return buildCellInfoNr((CellInfoNr) info);
        } else if (info instanceof CellInfoWcdma) {
            return buildCellInfoWcdma((CellInfoWcdma) info);
        } else if (info instanceof CellInfoTdscdma) {
            return buildCellInfoTdscdma((CellInfoTdscdma) info);
        } else if (info instanceof CellInfoGsm) {
            return buildCellInfoGsm((CellInfoGsm) info);
        } else if (info instanceof CellInfoCdma) {
            return buildCellInfoCdma((CellInfoCdma) info);
        } else {
            return new CellInfoData();
        }
    }

    /** 通用小区信息数据。 */
    public static final class CellInfoData {
        /**
         * A long, so that NR cell identities fit; the int ids of the other types are widened.
         */
        private final long mCellId;
        private final int mPci;
        private final int mArfcn;
        private final int mRsrp;
        private final int mSinr;

        /**
         * The all-zero default returned for an unrecognised CellInfo type.
         */
        private CellInfoData() {
            this(0, 0, 0, 0, 0);
        }

        private CellInfoData(final long cellId, final int pci, final int arfcn, final int rsrp,
                final int sinr) {
            this.mCellId = cellId;
            this.mPci = pci;
            this.mArfcn = arfcn;
            this.mRsrp = rsrp;
            this.mSinr = sinr;
        }

        public long getCellId() {
            return mCellId;
        }

        public int getPci() {
            return mPci;
        }

        public int getArfcn() {
            return mArfcn;
        }

        public int getRsrp() {
            return mRsrp;
        }

        public int getSinr() {
            return mSinr;
        }
    }

    private static CellInfoData buildCellInfoLte(CellInfoLte info) {
        CellIdentityLte cellIdentityLte = info.getCellIdentity();
        CellSignalStrengthLte cellSignalStrengthLte = info.getCellSignalStrength();
        // Values the platform reports as unavailable are passed through as returned, not mapped to
        // 0.
        return new CellInfoData(cellIdentityLte.getCi(), cellIdentityLte.getPci(),
                cellIdentityLte.getEarfcn(), cellSignalStrengthLte.getRsrp(),
                cellSignalStrengthLte.getRssnr());
    }

    private static CellInfoData buildCellInfoNr(CellInfoNr info) {
        // CellInfoNr exposes the base CellIdentity and CellSignalStrength types, so both are cast;
        // SS-RSRP and SS-SINR fill the rsrp and sinr slots.
        CellIdentityNr cellIdentityNr = (CellIdentityNr) info.getCellIdentity();
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) info
                .getCellSignalStrength();
        return new CellInfoData(cellIdentityNr.getNci(), cellIdentityNr.getPci(),
                cellIdentityNr.getNrarfcn(), cellSignalStrengthNr.getSsRsrp(),
                cellSignalStrengthNr.getSsSinr());
    }

    private static CellInfoData buildCellInfoGsm(CellInfoGsm info) {
        CellIdentityGsm cellIdentityGsm = info.getCellIdentity();
        // GSM supplies only the cell id and ARFCN; PCI and RSRP are 0.
        return new CellInfoData(cellIdentityGsm.getCid(), 0, cellIdentityGsm.getArfcn(), 0,
                255);
    }

    private static CellInfoData buildCellInfoWcdma(CellInfoWcdma info) {
        CellIdentityWcdma cellIdentityWcdma = info.getCellIdentity();
        // WCDMA here, and TD-SCDMA below, contribute only the CID.
        return new CellInfoData(cellIdentityWcdma.getCid(), 0, 0, 0, 255);
    }

    private static CellInfoData buildCellInfoTdscdma(CellInfoTdscdma info) {
        CellIdentityTdscdma cellIdentityTdscdma = info.getCellIdentity();
        return new CellInfoData(cellIdentityTdscdma.getCid(), 0, 0, 0, 255);
    }

    private static CellInfoData buildCellInfoCdma(CellInfoCdma info) {
        CellIdentityCdma cellIdentityCdma = info.getCellIdentity();
        CellSignalStrengthCdma cellSignalStrengthCdma = info.getCellSignalStrength();
        // The network id fills the cellId slot, and EVDO Ec/Io fills the sinr slot.
        return new CellInfoData(cellIdentityCdma.getNetworkId(), 0, 0, 0,
                cellSignalStrengthCdma.getEvdoEcio());
    }

}
