/*
 * Walks one session through the API in the order it needs: enumerate and connect, read device
 * info, and authenticate by SM4-ECB-encrypting a random challenge with id as the key. It then
 * creates application Pay, verifies its user PIN, and writes and reads back a file. Last it
 * creates a container, generates an SM2 signing pair, SM3-hashes pin over that key and id, signs
 * the 32-byte hash and verifies it. Each new handle lands in the shared h[0].
 */
package com.zf.smart;

import static com.zf.smart.SmartCTCAPI.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app's use of SmartCTCAPI. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	SmartCTCAPI api = new SmartCTCAPI();
	long[] h = {0}, n = {0};
	byte[] buf = new byte[64], random = new byte[16], id = "1234567812345678".getBytes(), pin = "1234".getBytes(), name = "Pay".getBytes();

	/**
	 * Java evaluates the status argument before the call, so the returned h[0] is the handle that
	 * API call just wrote.
	 */
	long step(String step, long status, Object result) {
		System.out.println(step + ": status " + status + ", " + result);
		return h[0];
	}

	@Test public void run() {
		api.SKF_EnumDev(true, buf, n);
		long dev = step("connect", api.SKF_ConnectDev(buf, h), new String(buf, 0, 6));
		DEVICEINFO info = new DEVICEINFO();
		step("information", api.SKF_GetDevInfo(dev, info), "free space " + info.FreeSpace);
		api.SKF_GenRandom(dev, random, 8);
		api.SKF_SetSymmKey(dev, id, SGD_SMS4_ECB, h);
		api.SKF_EncryptInit(h[0], new BLOCKCIPHERPARAM());
		api.SKF_Encrypt(h[0], random, 16, buf, n);
		step("authenticate", api.SKF_DevAuth(dev, buf, 16), "");
		long app = step("application", api.SKF_CreateApplication(dev, name, pin, 5, pin, 5, SECURE_USER_ACCOUNT, h), "Pay");
		step("user PIN", api.SKF_VerifyPIN(app, USER_TYPE, pin, n), "");
		api.SKF_CreateFile(app, name, 8, SECURE_USER_ACCOUNT, SECURE_USER_ACCOUNT);
		api.SKF_WriteFile(app, name, 0, pin, 4);
		step("file", api.SKF_ReadFile(app, name, 0, 4, buf, n), new String(buf, 0, 4));
		long con = step("container", api.SKF_CreateContainer(app, name, h), "Pay");
		ECCPUBLICKEYBLOB pub = new ECCPUBLICKEYBLOB();
		step("SM2 key", api.SKF_GenECCKeyPair(con, SGD_SM2_1, pub), pub.BitLen + " bits");
		api.SKF_DigestInit(dev, SGB_SM3, pub, id, 16, h);
		step("digest", api.SKF_Digest(h[0], pin, 4, buf, n), n[0] + " bytes");
		ECCSIGNATUREBLOB signature = new ECCSIGNATUREBLOB();
		step("sign", api.SKF_ECCSignData(con, buf, 32, signature), "");
		step("verify", api.SKF_ECCVerify(dev, pub, buf, 32, signature), "");
	}
}
