/*
 * Checks that DevInfo and GmsConfig come back field for field after being written to and read from
 * a Parcel, using Robolectric's Parcel implementation. Each test sets every field to a distinct
 * value so that a swapped or skipped field shows up.
 */
package com.zenvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.protocol.entity.DevInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	@Test
	public void devInfoKeepsItsEightFields() {
		DevInfo dev = new DevInfo();
		dev.setSimNo("13800138000");
		dev.setTokenCode("AUTH01");
		dev.setProvinceId(44);
		dev.setCityId(300);
		dev.setRemark("ZV-T1");
		dev.setClientId("T000001");
		dev.setColor((byte) 2);
		dev.setVin("LSVAU2180N2183294");

		DevInfo copy = roundTrip(dev, DevInfo.CREATOR);
		// The 11-digit number that was set comes back left-padded with one zero to twelve digits,
		// the form the frame headers carry.
		assertEquals("013800138000", copy.getSimNo());
		assertEquals("AUTH01", copy.getTokenCode());
		assertEquals(44, copy.getProvinceId());
		assertEquals(300, copy.getCityId());
		assertEquals("ZV-T1", copy.getRemark());
		assertEquals("T000001", copy.getClientId());
		assertEquals(2, copy.getColor());
		assertEquals("LSVAU2180N2183294", copy.getVin());
		// The command id survives too: 0x0102, the command whose body carries the token at login.
		assertEquals(0x0102, copy.getCmdId());
	}

	@Test
	public void gmsConfigKeepsItsSixFields() {
		GmsConfig config = new GmsConfig();
		config.setHost("127.0.0.1");
		config.setPort(6808);
		config.setHeartbeat(7);
		config.setPosInterval(11);
		config.setAccInterval(13);
		config.setAutoReg(false);

		GmsConfig copy = roundTrip(config, GmsConfig.CREATOR);
		assertEquals("127.0.0.1", copy.getHost());
		assertEquals(6808, copy.getPort());
		assertEquals(7, copy.getHeartbeat());
		assertEquals(11, copy.getPosInterval());
		assertEquals(13, copy.getAccInterval());
		assertFalse(copy.isAutoReg());
	}

	/**
	 * Writes the value, then rewinds the parcel to position 0 so the creator reads from the start
	 * rather than from the end of the written data. The parcel is recycled even when reading
	 * throws.
	 */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
