/*
 * Exercises the API end to end under Robolectric. Each test starts from the state the field
 * initialisers build: a connected device, an application A created after device authentication,
 * and a container C holding a signing pair in pub and an exchange pair in exPub and exPri. Results
 * come back through the one-element arrays h and n, which are reused, so each assertion reads them
 * right after the call that filled them. text and hex render a status followed by the first n[0]
 * bytes of buf, so a status and an output can be compared in one string.
 */
package com.zf.smart;

import static com.zf.smart.SmartCTCAPI.*;
import static org.bouncycastle.util.encoders.Hex.*;
import static org.junit.Assert.*;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmartCTCAPITest {
	static final long FAIL = 0x0A000001;
	SmartCTCAPI api = new SmartCTCAPI();
	long[] h = {0}, n = {0};
	byte[] buf = new byte[256];
	ECCPUBLICKEYBLOB pub = new ECCPUBLICKEYBLOB(), exPub = new ECCPUBLICKEYBLOB();
	ECCPRIVATEKEYBLOB exPri = new ECCPRIVATEKEYBLOB();
	/**
	 * Initialisers run in textual order, so dev exists before app authenticates and creates A, and
	 * app exists before C is made in it; A's user PIN allows only 1 try.
	 */
	long dev = connect(), app = app("A"), con = container("C");

	static byte[] bytes(String s) { return s.getBytes(); }
	long connect() { api.SKF_ConnectDev(bytes("SimKey"), h); return h[0]; }
	long key(byte[] key, long alg, BLOCKCIPHERPARAM param) { api.SKF_SetSymmKey(dev, key, alg, h); api.SKF_EncryptInit(h[0], param); return h[0]; }
	/**
	 * Returns DevAuth's status for a 16-byte challenge whose last 8 bytes stay zero, since
	 * GenRandom is asked for only 8.
	 */
	long auth(String key) {
		byte[] random = new byte[16];
		api.SKF_GenRandom(dev, random, 8);
		api.SKF_Encrypt(key(bytes(key), SGD_SMS4_ECB, new BLOCKCIPHERPARAM()), random, 16, buf, n);
		return api.SKF_DevAuth(dev, buf, 16);
	}
	long app(String name) {
		auth("1234567812345678");
		api.SKF_CreateApplication(dev, bytes(name), bytes("admin"), 3, bytes("user"), 1, 0xFF, h);
		return h[0];
	}
	long container(String name) {
		api.SKF_CreateContainer(app, bytes(name), h);
		api.SKF_GenECCKeyPair(h[0], SGD_SM2_1, pub);
		api.SKF_GenECCExKey(h[0], exPub, exPri);
		return h[0];
	}
	String text(long status) { return status + " " + new String(buf, 0, (int) n[0]); }
	String hex(long status) { return status + " " + toHexString(buf, 0, (int) n[0]); }
	@Test public void constructsAndLogs() {
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("SmartAPI").get(0);
		assertEquals("6 new Smart", item.type + " " + item.msg);
	}
	@Test public void findsAndConnectsTheDevice() {
		assertEquals("0 SimKey\0\0", text(api.SKF_EnumDev(true, buf, n)));
		api.SKF_WaitForDevEvent(buf, n, h);
		api.SKF_GetDevState(buf, n);
		assertEquals("1 1 " + FAIL, h[0] + " " + n[0] + " " + api.SKF_ConnectDev(bytes("Other"), h));
	}
	@Test public void readsAndControlsTheDevice() {
		DEVICEINFO info = new DEVICEINFO();
		long other = connect();
		api.SKF_SetLabel(dev, bytes("Mine"));
		api.SKF_CreateFile(app, bytes("f"), 100, 0, 0);
		api.SKF_GetDevInfo(dev, info);
		assertEquals("Mine 100", new String(info.Label, 0, 4) + " " + (info.TotalSpace - info.FreeSpace));
		api.SKF_LockDev(dev, 0);
		// While dev holds the lock the second connection is refused; once dev unlocks, the other
		// can lock.
		assertEquals(FAIL + " 0 0", api.SKF_LockDev(other, 0) + " " + api.SKF_UnlockDev(dev) + " " + api.SKF_LockDev(other, 0));
		// Asks for an 8-byte challenge, so the status word follows those 8 bytes at offset 8.
		api.SKF_Transmit(dev, new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, buf, n);
		assertEquals("9000", toHexString(buf, 8, 2));
	}
	@Test public void authenticatesToTheDevice() {
		api.SKF_ChangeDevAuthKey(dev, bytes("8765432187654321"), 16);
		// The key can be changed because app() already authenticated dev; afterwards the old key
		// fails and the new one passes.
		assertEquals(FAIL + " 0", auth("1234567812345678") + " " + auth("8765432187654321"));
	}
	@Test public void checksPins() {
		long[] max = {0};
		boolean[] first = {true};
		api.SKF_ChangePIN(app, USER_TYPE, bytes("user"), bytes("new"), h);
		api.SKF_GetPINInfo(app, USER_TYPE, max, h, first);
		// After the change, GetPINInfo reports max 1, 1 left and not default; one wrong PIN then
		// returns 0x0A000024 with 0 tries left.
		assertEquals(0x0A000024 + " 0 1 1 false", api.SKF_VerifyPIN(app, USER_TYPE, bytes("bad"), n) + " " + n[0] + " " + max[0] + " " + h[0] + " " + first[0]);
		// With no tries left, even the correct PIN gets 0x0A000025.
		assertEquals(0x0A000025, api.SKF_VerifyPIN(app, USER_TYPE, bytes("new"), h));
		api.SKF_UnblockPIN(app, bytes("admin"), bytes("user2"), h);
		assertEquals(0, api.SKF_VerifyPIN(app, USER_TYPE, bytes("user2"), h));
	}
	@Test public void managesApplications() {
		app("B");
		assertEquals(FAIL, api.SKF_CreateApplication(dev, bytes("A"), buf, 3, buf, 3, 0, h));
		assertEquals("0 A\0B\0\0", text(api.SKF_EnumApplication(dev, buf, n)));
		api.SKF_DeleteApplication(dev, bytes("A"));
		assertEquals(FAIL, api.SKF_OpenApplication(dev, bytes("A"), h));
	}
	@Test public void managesFiles() {
		FILEATTRIBUTE info = new FILEATTRIBUTE();
		api.SKF_CreateFile(app, bytes("f1"), 8, 1, 16);
		api.SKF_CreateFile(app, bytes("f2"), 4, 0, 0);
		api.SKF_WriteFile(app, bytes("f1"), 2, bytes("abc"), 3);
		assertEquals(0x0A000020, api.SKF_ReadFile(app, bytes("f1"), 0, 8, new byte[4], n));
		// f1 is 8 bytes with abc at offset 2, so reading 10 from offset 1 is cut at the end of the
		// file and gives 7 bytes.
		assertEquals("0 \0abc\0\0\0", text(api.SKF_ReadFile(app, bytes("f1"), 1, 10, buf, n)));
		api.SKF_GetFileInfo(app, bytes("f1"), info);
		assertEquals("8 1 16", info.FileSize + " " + info.ReadRights + " " + info.WriteRights);
		assertEquals("0 f1\0f2\0\0", text(api.SKF_EnumFiles(app, buf, n)));
	}
	@Test public void managesContainersAndCertificates() {
		api.SKF_CreateContainer(app, bytes("D"), h);
		api.SKF_GetContainerType(h[0], n);
		api.SKF_GetContainerType(con, h);
		// D has no keys and reports type 0, while C has SM2 keys and reports 2, so the sum is 2
		// only if both are right.
		assertEquals(2, h[0] + n[0]);
		api.SKF_ImportCertificate(con, true, bytes("cert"), 4);
		assertEquals(FAIL, api.SKF_ExportCertificate(con, false, buf, n));
		assertEquals("0 cert", text(api.SKF_ExportCertificate(con, true, buf, n)));
		assertEquals("0 C\0D\0\0", text(api.SKF_EnumContainer(app, buf, n)));
	}
	@Test public void signsWithSm2() {
		ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
		byte[] id = bytes("1234567812345678"), e = new byte[32];
		// With a public key and ID, e becomes the SM3 hash over the ID-derived prefix and the
		// first 7 bytes of id. Bouncy Castle's SM2Signer recomputes this from the same key, ID and
		// data to check the signature.
		api.SKF_DigestInit(dev, SGB_SM3, pub, id, 16, h);
		api.SKF_Digest(h[0], id, 7, e, n);
		api.SKF_ECCSignData(con, e, 32, sig);
		var sm2 = GMNamedCurves.getByName("sm2p256v1");
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// The coordinates, r and s are 64-byte fields holding the value in their last 32 bytes.
		signer.init(false, new ParametersWithID(new ECPublicKeyParameters(sm2.getCurve().decodePoint(decode("04" + toHexString(pub.XCoordinate, 32, 32) + toHexString(pub.YCoordinate, 32, 32))), new ECDomainParameters(sm2)), id));
		signer.update(id, 0, 7);
		assertTrue(signer.verifySignature(decode(toHexString(sig.r, 32, 32) + toHexString(sig.s, 32, 32))));
		api.SKF_ExtECCSign(dev, exPri, e, 32, sig);
		assertEquals(0, api.SKF_ExtECCVerify(dev, exPub, e, 32, sig));
		sig.s[63]++;
		assertEquals(FAIL, api.SKF_ECCVerify(dev, exPub, e, 32, sig));
	}
	@Test public void encryptsWithSm2() {
		ECCCIPHERBLOB cipher = new ECCCIPHERBLOB();
		api.SKF_ExtECCEncrypt(dev, exPub, bytes("secret"), 6, cipher);
		assertEquals("0 secret", text(api.SKF_PrvKeyDecrypt(con, SGD_SM2_3, cipher, buf, n)));
		cipher.HASH[0]++;
		assertEquals(FAIL, api.SKF_ExtECCDecrypt(dev, exPri, cipher, buf, n));
	}
	@Test public void exportsAndImportsSessionKeys() {
		byte[] wrapped = new byte[200];
		// container() overwrites exPub and exPri, so from here on they are D's exchange pair and
		// C's session key is wrapped for D.
		long to = container("D");
		api.SKF_ECCExportSessionKey(con, SGD_SMS4_ECB, exPub, new ECCCIPHERBLOB(), h);
		api.SKF_EncryptInit(h[0], new BLOCKCIPHERPARAM());
		api.SKF_Encrypt(h[0], wrapped, 16, buf, n);
		api.SKF_ECCExportSessionKeyEx(con, exPub, wrapped, n);
		api.SKF_ImportSessionKey(to, SGD_SMS4_ECB, wrapped, n[0], h);
		api.SKF_DecryptInit(h[0], new BLOCKCIPHERPARAM());
		// D unwraps the same session key, so decrypting the 16 encrypted zero bytes gives zeros
		// back.
		assertEquals("0 " + toHexString(new byte[16]), hex(api.SKF_Decrypt(h[0], buf, 16, buf, n)));
	}
	@Test public void encryptsSymmetrically() {
		byte[] k = decode("0123456789abcdeffedcba9876543210"), whole = new byte[24];
		BLOCKCIPHERPARAM param = new BLOCKCIPHERPARAM();
		assertEquals("0 681edf34d206965e86b3e94f536e4246", hex(api.SKF_Encrypt(key(k, SGD_SMS4_ECB, param), k, 16, buf, n)));
		param.IVLen = 8;
		param.PaddingType = 1;
		long des = key(k, SGD_3DES_CBC, param);
		api.SKF_Encrypt(des, k, 16, whole, n);
		api.SKF_EncryptUpdate(des, k, 16, buf, n);
		// One-shot encryption of 16 bytes gives 24 with padding; since EncryptFinal returns the
		// last 16, EncryptUpdate emitted only the first 8-byte block.
		assertEquals("0 " + toHexString(whole, 8, 16), hex(api.SKF_EncryptFinal(des, buf, n)));
		api.SKF_DecryptInit(des, param);
		assertEquals("0 " + toHexString(k), hex(api.SKF_Decrypt(des, whole, 24, buf, n)));
		api.SKF_CloseHandle(des);
		assertEquals(0x0A000003 + " " + 0x0A000005, api.SKF_SetSymmKey(dev, k, SGD_SM1_ECB, h) + " " + api.SKF_Decrypt(des, whole, 24, buf, n));
	}
	@Test public void digests() {
		String hashes = "";
		// alg takes 1, 2 and 4. Each hash is checked twice: after two split updates, and by Digest
		// on the same handle after Final.
		for (int alg = 1; alg < 8; alg *= 2) {
			api.SKF_DigestInit(dev, alg, null, null, 0, h);
			api.SKF_DigestUpdate(h[0], bytes("ab"), 2);
			api.SKF_DigestUpdate(h[0], bytes("c"), 1);
			hashes += hex(api.SKF_DigestFinal(h[0], buf, n)) + " " + hex(api.SKF_Digest(h[0], bytes("abc"), 3, buf, n)) + " ";
		}
		assertEquals("0 66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0 ".repeat(2) + "0 a9993e364706816aba3e25717850c26c9cd0d89d ".repeat(2)
				+ "0 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad ".repeat(2), hashes);
		assertEquals(0x0A000003, api.SKF_DigestInit(dev, 8, null, null, 0, h));
	}
}
