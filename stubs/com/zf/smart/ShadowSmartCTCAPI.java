/*
 * Simulates one device per SmartCTCAPI object in memory for Robolectric tests. Each implemented
 * call goes through run, which maps a thrown Status to its code and any other exception to FAIL.
 * Connections, applications, containers, keys and digests are numbered entries in one handle map,
 * while applications, files and containers live in insertion-ordered maps keyed by the name up to
 * its first NUL. Cryptography uses Bouncy Castle; RSA and MAC calls return NOT_SUPPORTED at once.
 */
package com.zf.smart;

import static com.zf.smart.SmartCTCAPI.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.math.BigInteger;
import java.nio.*;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.*;
import org.bouncycastle.crypto.digests.*;
import org.bouncycastle.crypto.engines.*;
import org.bouncycastle.crypto.generators.*;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.*;

/** Stand-in for the SIM-key device and its native libraries: one device per SmartCTCAPI. */
@Implements(SmartCTCAPI.class)
public class ShadowSmartCTCAPI {
	static final long OK = 0, FAIL = 0x0A000001, NOT_SUPPORTED = 0x0A000003, INVALID_HANDLE = 0x0A000005,
			BUFFER_TOO_SMALL = 0x0A000020, PIN_INCORRECT = 0x0A000024, PIN_LOCKED = 0x0A000025, TOTAL_SPACE = 0x10000;
	@RealObject SmartCTCAPI api;
	Map<Long, Object> handles = new HashMap<>();
	Map<String, App> apps = new LinkedHashMap<>();
	SecureRandom random = new SecureRandom();
	BouncyCastleProvider bc = new BouncyCastleProvider();
	ECDomainParameters domain = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
	long lastHandle;
	String label = "";
	byte[] challenge = {}, authKey = bytes("1234567812345678");
	Conn lock;

	class Status extends RuntimeException { long code; Status(long code) { this.code = code; } }
	interface Job { long run() throws Exception; }
	class Conn { boolean authed; }
	class Pin { String value; long max, left; boolean first = true; Pin(byte[] pin, long retries) { value = name(pin); max = left = retries; } }
	record FileData(byte[] data, long read, long write) {}
	class App { Pin[] pins; Map<String, FileData> files = new LinkedHashMap<>(); Map<String, Container> containers = new LinkedHashMap<>(); App(Pin... pins) { this.pins = pins; } }
	class Container { AsymmetricCipherKeyPair sign, exchange; byte[][] certs = new byte[2][]; SymKey session; }
	class SymKey {
		byte[] key; String family, mode; Cipher cipher;
		SymKey(byte[] key, long alg) {
			if (alg >> 8 == 1 || alg >> 8 == 2) throw new Status(NOT_SUPPORTED);
			this.key = key; family = alg >> 8 == 0 ? "DESede" : alg >> 8 == 4 ? "SM4" : null;
			mode = new String[] {"ECB", "CBC", "CFB", "OFB"}[Long.numberOfTrailingZeros(alg)];
		}
		long init(int op, BLOCKCIPHERPARAM p) throws Exception {
			cipher = Cipher.getInstance(family + "/" + mode + (p.PaddingType == 1 ? "/PKCS7Padding" : "/NoPadding"), bc);
			cipher.init(op, new SecretKeySpec(key, family), mode.equals("ECB") ? null : new IvParameterSpec(p.IV, 0, (int) p.IVLen));
			return OK;
		}
	}

	long run(Job job) { try { return job.run(); } catch (Status e) { return e.code; } catch (Exception e) { return FAIL; } }
	<T> T get(long h, Class<T> kind) { Object o = handles.get(h); if (!kind.isInstance(o)) throw new Status(INVALID_HANDLE); return kind.cast(o); }
	Conn dev(long h) { return get(h, Conn.class); }
	App app(long h) { return get(h, App.class); }
	Container con(long h) { return get(h, Container.class); }
	long open(Object o, long[] ph) { handles.put(ph[0] = ++lastHandle, o); return OK; }
	long close(long h, Class<?> kind) { get(h, kind); handles.remove(h); return OK; }
	void authed(long h) { if (!dev(h).authed) throw new Status(FAIL); }
	Pin pin(long h, long type) { return app(h).pins[(int) type]; }
	FileData file(long h, byte[] name) { return find(app(h).files, name); }
	String name(byte[] b) { return new String(b, ISO_8859_1).split("\0", 2)[0]; }
	byte[] bytes(String s) { return s.getBytes(ISO_8859_1); }
	byte[] cut(byte[] b, long n) { return Arrays.copyOf(b, (int) n); }
	<T> T find(Map<String, T> map, byte[] name) { return Objects.requireNonNull(map.get(name(name))); }
	<T> long add(Map<String, T> map, byte[] name, T value, long[] ph) { return map.putIfAbsent(name(name), value) != null ? FAIL : ph == null ? OK : open(value, ph); }
	long remove(Map<String, ?> map, byte[] name) { return map.remove(name(name)) == null ? FAIL : OK; }
	void text(String s, byte[] to) { System.arraycopy(bytes(s), 0, to, 0, s.length()); }
	boolean fits(byte[] out, long[] len, long need) { len[0] = need; if (out != null && out.length < need) throw new Status(BUFFER_TOO_SMALL); return out != null; }
	long put(byte[] out, long[] len, byte[] value) { if (fits(out, len, value.length)) System.arraycopy(value, 0, out, 0, value.length); return OK; }
	long list(Collection<String> names, byte[] out, long[] len) { return put(out, len, bytes(names.stream().map(n -> n + "\0").reduce("", String::concat) + "\0")); }
	long check(Pin p, byte[] pin, long[] retry) { if (p.left == 0) throw new Status(PIN_LOCKED); if (!p.value.equals(name(pin))) { retry[0] = --p.left; throw new Status(PIN_INCORRECT); } p.left = p.max; return OK; }
	long free() { return TOTAL_SPACE - apps.values().stream().flatMap(a -> a.files.values().stream()).mapToLong(f -> f.data().length).sum(); }
	AsymmetricCipherKeyPair generate() { ECKeyPairGenerator g = new ECKeyPairGenerator(); g.init(new ECKeyGenerationParameters(domain, random)); return g.generateKeyPair(); }
	ECPublicKeyParameters pub(ECCPUBLICKEYBLOB b) { return new ECPublicKeyParameters(domain.getCurve().createPoint(new BigInteger(1, b.XCoordinate), new BigInteger(1, b.YCoordinate)), domain); }
	ECPrivateKeyParameters prv(ECCPRIVATEKEYBLOB b) { return new ECPrivateKeyParameters(new BigInteger(1, b.PrivateKey), domain); }
	long pub(AsymmetricCipherKeyPair k, ECCPUBLICKEYBLOB b) { var q = ((ECPublicKeyParameters) k.getPublic()).getQ(); b.BitLen = 256; fit(q.getAffineXCoord().toBigInteger(), b.XCoordinate); fit(q.getAffineYCoord().toBigInteger(), b.YCoordinate); return OK; }
	void fit(BigInteger v, byte[] to) { BigIntegers.asUnsignedByteArray(v, to, 0, to.length); }
	SM2Signer signer(boolean forSigning, CipherParameters key, byte[] e, long n) { SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE, new NullDigest()) { protected byte[] getZ(byte[] id) { return new byte[0]; } }; s.init(forSigning, key); s.update(e, 0, (int) n); return s; }
	long sign(CipherParameters key, byte[] e, long n, ECCSIGNATUREBLOB sig) throws CryptoException { byte[] rs = signer(true, key, e, n).generateSignature(); System.arraycopy(rs, 0, sig.r, 32, 32); System.arraycopy(rs, 32, sig.s, 32, 32); return OK; }
	long verify(ECCPUBLICKEYBLOB b, byte[] e, long n, ECCSIGNATUREBLOB sig) { return signer(false, pub(b), e, n).verifySignature(ByteBuffer.allocate(64).put(sig.r, 32, 32).put(sig.s, 32, 32).array()) ? OK : FAIL; }
	byte[] sm2(boolean encrypt, CipherParameters key, byte[] in) throws InvalidCipherTextException { SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2); e.init(encrypt, encrypt ? new ParametersWithRandom(key, random) : key); return e.processBlock(in, 0, in.length); }
	long toBlob(byte[] c, ECCCIPHERBLOB b) { ByteBuffer.wrap(c, 1, c.length - 1).get(b.XCoordinate, 32, 32).get(b.YCoordinate, 32, 32).get(b.HASH).get(b.Cipher, 0, (int) (b.CipherLen = c.length - 97)); return OK; }
	byte[] fromBlob(ECCCIPHERBLOB b) { return ByteBuffer.allocate(97 + (int) b.CipherLen).put((byte) 4).put(b.XCoordinate, 32, 32).put(b.YCoordinate, 32, 32).put(b.HASH).put(b.Cipher, 0, (int) b.CipherLen).array(); }
	long session(Container c, byte[] key, long alg, long[] ph) { c.session = new SymKey(key, alg); return open(c.session, ph); }
	long crypt(long h, int step, byte[] in, long n, byte[] out, long[] len) throws Exception { Cipher c = get(h, SymKey.class).cipher; if (fits(out, len, c.getOutputSize((int) n))) len[0] = step == 0 ? c.doFinal(in, 0, (int) n, out) : step == 1 ? c.update(in, 0, (int) n, out) : c.doFinal(out, 0); return OK; }
	long digest(long h, byte[] in, long n, byte[] out, long[] len) { Digest d = get(h, Digest.class); if (fits(out, len, d.getDigestSize())) { d.update(in, 0, (int) n); d.doFinal(out, 0); } return OK; }
	/**
	 * Returns at once with event 1 and the name SimKey, whereas SKF_WaitForDevEvent in the SKF
	 * interface blocks until a device is inserted or removed.
	 */
	public long SKF_WaitForDevEvent(byte[] szDevName,long[] pulDevNameLen,long[] pulEvent) { return run(() -> { pulEvent[0] = 1; return put(szDevName, pulDevNameLen, bytes("SimKey")); }); }
	public long SKF_CancelWaitForDevEvent() { return OK; }
	public long SKF_EnumDev(boolean bPresent,byte[] szNameList,long[] pulSize) { return run(() -> list(List.of("SimKey"), szNameList, pulSize)); }
	public long SKF_ConnectDev(byte[] szName,long[] phDev) { return run(() -> name(szName).equals("SimKey") ? open(new Conn(), phDev) : FAIL); }
	public long SKF_DisConnectDev(long hDev) { return run(() -> close(hDev, Conn.class)); }
	public long SKF_GetDevState(byte[] szDevName,long[] pulDevState) { return run(() -> { pulDevState[0] = name(szDevName).equals("SimKey") ? 1 : 0; return OK; }); }
	public long SKF_SetLabel(long hDev,byte[] szLabel) { return run(() -> { if (name(szLabel).length() > 32) return FAIL; label = name(szLabel); return OK; }); }
	public long SKF_GetDevInfo(long hDev,DEVICEINFO pDevInfo) {
		return run(() -> {
			pDevInfo.Version = pDevInfo.HWVersion = pDevInfo.FirmwareVersion = api.new VERSION();
			text("stand-in", pDevInfo.Manufacturer); text(label, pDevInfo.Label); text("" + hashCode(), pDevInfo.SerialNumber);
			pDevInfo.AlgSymCap = 0x40F; pDevInfo.AlgAsymCap = SGD_SM2_1 | SGD_SM2_3; pDevInfo.AlgHashCap = SGB_SM3 | SGB_SHA1 | SGB_SHA256;
			pDevInfo.DevAuthAlgId = SGD_SMS4_ECB; pDevInfo.TotalSpace = TOTAL_SPACE; pDevInfo.FreeSpace = free(); return OK;
		});
	}
	public long SKF_LockDev(long hDev,long ulTimeout) { return run(() -> { Conn c = dev(hDev); if (lock != null && lock != c) return FAIL; lock = c; return OK; }); }
	public long SKF_UnlockDev(long hDev) { return run(() -> { if (dev(hDev) != lock) return FAIL; lock = null; return OK; }); }
	public long SKF_Transmit(long hDev,byte[] pbCommand,long ulCommandLen,byte[] pbData,long[] pulDataLen) {
		return run(() -> {
			if (pbCommand[1] != (byte) 0x84) return put(pbData, pulDataLen, new byte[] {0x6D, 0});
			random.nextBytes(challenge = new byte[pbCommand[4] & 0xFF]); return put(pbData, pulDataLen, ByteBuffer.allocate(challenge.length + 2).put(challenge).put((byte) 0x90).array());
		});
	}
	public long SKF_ChangeDevAuthKey(long hDev,byte[] pbKeyValue,long ulKeyLen) { return run(() -> { authed(hDev); authKey = cut(pbKeyValue, ulKeyLen); return OK; }); }
	public long SKF_DevAuth(long hDev,byte[] pbAuthData,long ulLen) {
		return run(() -> { SymKey k = new SymKey(authKey, SGD_SMS4_ECB); k.init(Cipher.ENCRYPT_MODE, new BLOCKCIPHERPARAM()); return (dev(hDev).authed = Arrays.equals(k.cipher.doFinal(cut(challenge, 16)), cut(pbAuthData, ulLen))) ? OK : FAIL; });
	}
	public long SKF_ChangePIN(long hApplication,long ulPINType,byte[] szOldPin,byte[] szNewPin,long[] pulRetryCount) { return run(() -> { Pin p = pin(hApplication, ulPINType); check(p, szOldPin, pulRetryCount); p.value = name(szNewPin); p.first = false; return OK; }); }
	public long SKF_GetPINInfo(long hApplication,long ulPINType,long[] pulMaxRetryCount,long[] pulRemainRetryCount,boolean[] pbIsDefaultPin) {
		return run(() -> { Pin p = pin(hApplication, ulPINType); pulMaxRetryCount[0] = p.max; pulRemainRetryCount[0] = p.left; pbIsDefaultPin[0] = p.first; return OK; });
	}
	public long SKF_VerifyPIN(long hApplication,long ulPINType,byte[] szPIN,long[] pulRetryCount) { return run(() -> check(pin(hApplication, ulPINType), szPIN, pulRetryCount)); }
	public long SKF_UnblockPIN(long hApplication,byte[] szAdminPIN,byte[] szNewUserPIN,long[] pulRetryCount) {
		return run(() -> { check(pin(hApplication, ADMIN_TYPE), szAdminPIN, pulRetryCount); Pin p = pin(hApplication, USER_TYPE); p.value = name(szNewUserPIN); p.left = p.max; p.first = false; return OK; });
	}
	public long SKF_ClearSecureState(long hApplication) { return run(() -> { app(hApplication); return OK; }); }
	public long SKF_CreateApplication(long hDev,byte[] szAppName,byte[] szAdminPin,long dwAdminPinRetryCount,byte[] szUserPin,long dwUserPinRetryCount,long dwCreateFileRights,long[] phApplication) {
		return run(() -> { authed(hDev); return add(apps, szAppName, new App(new Pin(szAdminPin, dwAdminPinRetryCount), new Pin(szUserPin, dwUserPinRetryCount)), phApplication); });
	}
	public long SKF_EnumApplication(long hDev,byte[] szAppNameList,long[] pulSize) { return run(() -> list(apps.keySet(), szAppNameList, pulSize)); }
	public long SKF_DeleteApplication(long hDev,byte[] szAppName) { return run(() -> { authed(hDev); return remove(apps, szAppName); }); }
	public long SKF_OpenApplication(long hDev,byte[] szAppName,long[] phApplication) { return run(() -> open(find(apps, szAppName), phApplication)); }
	public long SKF_CloseApplication(long hApplication) { return run(() -> close(hApplication, App.class)); }
	public long SKF_CreateFile(long hApplication,byte[] szFileName,long ulFileSize,long ulReadRights,long ulWriteRights) {
		return run(() -> ulFileSize > free() ? FAIL : add(app(hApplication).files, szFileName, new FileData(new byte[(int) ulFileSize], ulReadRights, ulWriteRights), null));
	}
	public long SKF_DeleteFile(long hApplication,byte[] szFileName) { return run(() -> remove(app(hApplication).files, szFileName)); }
	public long SKF_EnumFiles(long hApplication,byte[] szFileList,long[] pulSize) { return run(() -> list(app(hApplication).files.keySet(), szFileList, pulSize)); }
	public long SKF_GetFileInfo(long hApplication,byte[] szFileName,FILEATTRIBUTE pFileInfo) {
		return run(() -> { FileData f = file(hApplication, szFileName); pFileInfo.FileSize = f.data().length; pFileInfo.ReadRights = f.read(); pFileInfo.WriteRights = f.write(); text(name(szFileName), pFileInfo.FileName); return OK; });
	}
	public long SKF_ReadFile(long hApplication,byte[] szFileName,long ulOffset,long ulSize,byte[] pbOutData,long[] pulOutLen) {
		return run(() -> { byte[] d = file(hApplication, szFileName).data(); return put(pbOutData, pulOutLen, Arrays.copyOfRange(d, (int) ulOffset, (int) Math.min(d.length, ulOffset + ulSize))); });
	}
	public long SKF_WriteFile(long hApplication,byte[] szFileName,long ulOffset,byte[] pbData,long ulSize) { return run(() -> { System.arraycopy(pbData, 0, file(hApplication, szFileName).data(), (int) ulOffset, (int) ulSize); return OK; }); }
	public long SKF_CreateContainer(long hApplication,byte[] szContainerName,long[] phContainer) { return run(() -> add(app(hApplication).containers, szContainerName, new Container(), phContainer)); }
	public long SKF_DeleteContainer(long hApplication,byte[] szContainerName) { return run(() -> remove(app(hApplication).containers, szContainerName)); }
	public long SKF_OpenContainer(long hApplication,byte[] szContainerName,long[] phContainer) { return run(() -> open(find(app(hApplication).containers, szContainerName), phContainer)); }
	public long SKF_CloseContainer(long hContainer) { return run(() -> close(hContainer, Container.class)); }
	public long SKF_EnumContainer(long hApplication,byte[] szContainerName,long[] pulSize) { return run(() -> list(app(hApplication).containers.keySet(), szContainerName, pulSize)); }
	public long SKF_GenRandom(long hDev,byte[] pbRandom,long ulRandomLen) { return run(() -> { random.nextBytes(challenge = new byte[(int) ulRandomLen]); return put(pbRandom, new long[1], challenge); }); }
	public long SKF_GenExtRSAKey(long hDev,long ulBitsLen,RSAPRIVATEKEYBLOB pBlob) { return NOT_SUPPORTED; }
	public long SKF_GenRSAKeyPair(long hContainer,long ulBitsLen,RSAPUBLICKEYBLOB pBlob) { return NOT_SUPPORTED; }
	public long SKF_ImportRSAKeyPair(long hContainer,long ulSymAlgId,byte[] pbWrappedKey,long ulWrappedKeyLen,byte[] pbEncryptedData,long ulEncryptedDataLen) { return NOT_SUPPORTED; }
	public long SKF_RSASignData(long hContainer,byte[] pbData,long ulDataLen,byte[] pbSignature,long[] pulSignLen) { return NOT_SUPPORTED; }
	public long SKF_RSAVerify(long hDev,RSAPUBLICKEYBLOB pRSAPubKeyBlob,byte[] pbData,long ulDataLen,byte[] pbSignature,long  ulSignLen) { return NOT_SUPPORTED; }
	public long SKF_RSAExportSessionKey(long hContainer,long ulAlgId,RSAPUBLICKEYBLOB pPubKey,byte[] pbData,long[] pulDataLen,long[] phSessionKey) { return NOT_SUPPORTED; }
	public long SKF_RSAExportSessionKeyEx(long hContainer,RSAPUBLICKEYBLOB pExtPubKey,byte[] pbData,long[] pulDataLen) { return NOT_SUPPORTED; }
	public long SKF_ExtRSAPubKeyOperation(long hDev,RSAPUBLICKEYBLOB pPubKey,byte[] pbInput,long ulInputLen,byte[] pbOutput, long[] pulOutputLen) { return NOT_SUPPORTED; }
	public long SKF_ExtRSAPriKeyOperation(long hDev,RSAPRIVATEKEYBLOB pPriKey,byte[] pbInput,long ulInputLen,byte[] pbOutput, long[] pulOutputLen) { return NOT_SUPPORTED; }
	public long SKF_ExportPublicKey(long hContainer,boolean bIsExchangePair,byte[] pbBlob,long[] pulBlobLen) {
		return run(() -> {
			Container c = con(hContainer); var b = new ECCPUBLICKEYBLOB(); pub(bIsExchangePair ? c.exchange : c.sign, b);
			return put(pbBlob, pulBlobLen, ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN).putInt(256).put(b.XCoordinate).put(b.YCoordinate).array());
		});
	}
	public long SKF_ImportSessionKey(long hContainer,long ulAlgId,byte[] pbWrappedData,long ulWrappedLen,long[] phKey) {
		return run(() -> { Container c = con(hContainer); return session(c, sm2(false, c.exchange.getPrivate(), cut(pbWrappedData, ulWrappedLen)), ulAlgId, phKey); });
	}
	public long SKF_SetSymmKey(long hDev,byte[] pbKey,long ulAlgID,long[] phKey) { return run(() -> open(new SymKey(pbKey, ulAlgID), phKey)); }
	public long SKF_EncryptInit(long hKey,BLOCKCIPHERPARAM EncryptParam) { return run(() -> get(hKey, SymKey.class).init(Cipher.ENCRYPT_MODE, EncryptParam)); }
	public long SKF_Encrypt(long hKey,byte[] pbData,long ulDataLen,byte[] pbEncryptedData,long[] pulEncryptedLen) { return run(() -> crypt(hKey, 0, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen)); }
	public long SKF_EncryptUpdate(long hKey,byte[] pbData,long ulDataLen,byte[] pbEncryptedData,long[] pulEncryptedLen) { return run(() -> crypt(hKey, 1, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen)); }
	public long SKF_EncryptFinal(long hKey,byte[] pbEncryptedData,long[] pulEncryptedDataLen) { return run(() -> crypt(hKey, 2, null, 0, pbEncryptedData, pulEncryptedDataLen)); }
	public long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM DecryptParam) { return run(() -> get(hKey, SymKey.class).init(Cipher.DECRYPT_MODE, DecryptParam)); }
	public long SKF_Decrypt(long hKey,byte[] pbEncryptedData,long ulEncryptedLen,byte[] pbData,long[] pulDataLen) { return run(() -> crypt(hKey, 0, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen)); }
	public long SKF_DecryptUpdate(long hKey,byte[] pbEncryptedData,long ulEncryptedLen,byte[] pbData,long[] pulDataLen) { return run(() -> crypt(hKey, 1, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen)); }
	public long SKF_DecryptFinal(long hKey,byte[] pbDecryptedData,long[] pulDecryptedDataLen) { return run(() -> crypt(hKey, 2, null, 0, pbDecryptedData, pulDecryptedDataLen)); }
	public long SKF_DigestInit(long hDev,long ulAlgID,ECCPUBLICKEYBLOB pPubKey,byte[] pbID,long ulIDLen,long[] phHash) {
		return run(() -> {
			Digest d = switch ((int) ulAlgID) { case 1 -> new SM3Digest(); case 2 -> new SHA1Digest(); case 4 -> new SHA256Digest(); default -> throw new Status(NOT_SUPPORTED); };
			if (ulAlgID == SGB_SM3 && pPubKey != null) { SM2Signer z = new SM2Signer(d); z.init(false, new ParametersWithID(pub(pPubKey), cut(pbID, ulIDLen))); z.update(pbID, 0, 0); }
			return open(d, phHash);
		});
	}
	public long SKF_Digest(long hHash,byte[] pbData,long ulDataLen,byte[] pbHashData,long[] pulHashLen) { return run(() -> digest(hHash, pbData, ulDataLen, pbHashData, pulHashLen)); }
	public long SKF_DigestUpdate(long hHash,byte[] pbData,long ulDataLen) { return run(() -> { get(hHash, Digest.class).update(pbData, 0, (int) ulDataLen); return OK; }); }
	public long SKF_DigestFinal(long hHash,byte[] pbHashData,long[] pulHashLen) { return run(() -> digest(hHash, null, 0, pbHashData, pulHashLen)); }
	public long SKF_MacInit(long hKey,BLOCKCIPHERPARAM pMacParam,long[] phMac) { return NOT_SUPPORTED; }
	public long SKF_Mac(long hMac,byte[] pbData,long ulDataLen,byte[] pbMacData,long[] pulMacDataLen) { return NOT_SUPPORTED; }
	public long SKF_MacUpdate(long hMac,byte[] pbData,long ulDataLen) { return NOT_SUPPORTED; }
	public long SKF_MacFinal(long hMac,byte[] pbMacData,long[] pulMacDataLen) { return NOT_SUPPORTED; }
	public long SKF_CloseHandle(long hHandle) { return run(() -> close(hHandle, Object.class)); }
	public long SKF_GenECCKeyPair(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pBlob) { return run(() -> { Container c = con(hContainer); return pub(c.sign = generate(), pBlob); }); }
	public long SKF_ImportECCKeyPair(long hContainer,ENVELOPEDKEYBLOB pEnvelopedKeyBlob) { return NOT_SUPPORTED; }
	public long SKF_ECCSignData(long hContainer,byte[] pbDataBuffer,long ulDataLen,ECCSIGNATUREBLOB pSignature) { return run(() -> sign(con(hContainer).sign.getPrivate(), pbDataBuffer, ulDataLen, pSignature)); }
	public long SKF_ECCVerify(long hDev, ECCPUBLICKEYBLOB pECCPubKeyBlob, byte[] pbData, long ulDataLen, ECCSIGNATUREBLOB pSignature) { return run(() -> verify(pECCPubKeyBlob, pbData, ulDataLen, pSignature)); }
	public long SKF_ECCExportSessionKey(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pPubKey,ECCCIPHERBLOB pData,long[] phSessionKey) {
		return run(() -> { byte[] key = new byte[16]; random.nextBytes(key); session(con(hContainer), key, ulAlgId, phSessionKey); return toBlob(sm2(true, pub(pPubKey), key), pData); });
	}
	public long SKF_ECCExportSessionKeyEx(long hContainer,ECCPUBLICKEYBLOB pExtPubKey,byte[] pbData,long[] pulDataLen) { return run(() -> put(pbData, pulDataLen, sm2(true, pub(pExtPubKey), con(hContainer).session.key))); }
	public long SKF_ExtECCEncrypt(long hDev,ECCPUBLICKEYBLOB pECCPubKeyBlob,byte[] pbPlainText,long ulPlainTextLen,ECCCIPHERBLOB pCipherText) { return run(() -> toBlob(sm2(true, pub(pECCPubKeyBlob), cut(pbPlainText, ulPlainTextLen)), pCipherText)); }
	public long SKF_ExtECCDecrypt(long hDev,ECCPRIVATEKEYBLOB pECCPriKeyBlob,ECCCIPHERBLOB pCipherText,byte[] pbPlainText,long[] pulPlainTextLen) { return run(() -> put(pbPlainText, pulPlainTextLen, sm2(false, prv(pECCPriKeyBlob), fromBlob(pCipherText)))); }
	public long SKF_ExtECCSign(long hDev,ECCPRIVATEKEYBLOB pECCPriKeyBlob,byte[] pbData,long ulDataLen,ECCSIGNATUREBLOB pSignature) { return run(() -> sign(prv(pECCPriKeyBlob), pbData, ulDataLen, pSignature)); }
	public long SKF_ExtECCVerify(long hDev,ECCPUBLICKEYBLOB pECCPubKeyBlob,byte[] pbData,long ulDataLen,ECCSIGNATUREBLOB pSignature) { return run(() -> verify(pECCPubKeyBlob, pbData, ulDataLen, pSignature)); }
	public long SKF_GenerateAgreementDataWithECC(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pTempECCPublicKey,byte[] pbID,long ulIDLen,long[] phAgreementHandle) { return NOT_SUPPORTED; }
	public long SKF_GenerateAgreementDataAndKeyWithECC(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pSponsorECCPubKey,ECCPUBLICKEYBLOB pSponsorTempECCPubKey,ECCPUBLICKEYBLOB pTempECCPubKey,byte[] pbID,long ulIDLen,byte[] sponsorID,long ulSponsorIDLen,long[] phKeyHandle) { return NOT_SUPPORTED; }
	public long SKF_GenerateKeyWithECC(long hAgreementHandle,ECCPUBLICKEYBLOB pECCPubKeyBlob,ECCPUBLICKEYBLOB pTempECCPubKeyBlob,byte[] pbID,long ulIDLen,long[] phKeyHandle) { return NOT_SUPPORTED; }
	public long SKF_GetContainerType(long hContainer,long[] pulContainerType) { return run(() -> { Container c = con(hContainer); pulContainerType[0] = c.sign == null && c.exchange == null ? 0 : 2; return OK; }); }
	public long SKF_GenECCExKey(long hContainer,ECCPUBLICKEYBLOB pPubKey,ECCPRIVATEKEYBLOB pPriKey) {
		return run(() -> { Container c = con(hContainer); c.exchange = generate(); pPriKey.BitLen = 256; fit(((ECPrivateKeyParameters) c.exchange.getPrivate()).getD(), pPriKey.PrivateKey); return pub(c.exchange, pPubKey); });
	}
	public long SKF_ImportCertificate(long hContainer,boolean bSignFlag,byte[] pbCert,long ulCertLen) { return run(() -> { con(hContainer).certs[bSignFlag ? 0 : 1] = cut(pbCert, ulCertLen); return OK; }); }
	public long SKF_ExportCertificate(long hContainer,boolean bSignFlag,byte[] pbCert,long[] pulCertLen) { return run(() -> put(pbCert, pulCertLen, con(hContainer).certs[bSignFlag ? 0 : 1])); }
	public long SKF_PrvKeyDecrypt(long hContainer,long ulAlgID,ECCCIPHERBLOB pCipherText,byte[] pbPlainText,long[] pulPlainTextLen) { return run(() -> put(pbPlainText, pulPlainTextLen, sm2(false, con(hContainer).exchange.getPrivate(), fromBlob(pCipherText)))); }
	public long SKF_RSADecrypt(long hContainer,long ulAlgID,byte[] pbEncryptData,long ulEncryptDataLen,byte[] pbData,long[] pulDataLen) { return NOT_SUPPORTED; }
}
