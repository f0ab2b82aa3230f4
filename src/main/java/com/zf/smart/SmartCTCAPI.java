/*
 * Exposes a native smart-key library to Java: a static block loads three shared libraries, each
 * native method forwards its call and returns a long status, and the nested classes are fixed-size
 * structures the native side fills or reads. Handles move between calls as plain long values:
 * SKF_ConnectDev writes a device handle into phDev[0] for the device-level calls, application
 * handles feed the PIN, file and container calls, and container or key handles feed signing,
 * cipher, digest and MAC calls. Java passes primitives by value, so single results such as
 * lengths, retry counts and handles come back through one-element arrays.
 */
package com.zf.smart;

import android.util.Log;

public class SmartCTCAPI {
    
    static{
        // Runs once at class initialisation, before any native method can be linked; if any of the
        // three libraries cannot be loaded, initialisation fails with UnsatisfiedLinkError and no
        // member of this class is usable. The libraries load in the order written.
        System.loadLibrary("SimKeyCmdApi");
        System.loadLibrary("Smart_SimKey");
        System.loadLibrary("SmartAPI");
    }
	/////////////////////////////////////////////////////////////////////////////////
	//密码算法标识
	public static final long SGD_3DES_ECB                  = 0x00000001;
	/**
	 * Each symmetric identifier packs the mode into the low byte (0x01 ECB, 0x02 CBC, 0x04 CFB,
	 * 0x08 OFB, 0x10 MAC) and the cipher into the next byte (0x00 3DES, 0x01 SM1, 0x02 SSF33, 0x04
	 * SMS4); for example SGD_SMS4_CBC is 0x400 | 0x02 = 0x402.
	 */
	public static final long SGD_3DES_CBC                  = 0x00000002;
	public static final long SGD_3DES_CFB                  = 0x00000004;
	public static final long SGD_3DES_OFB                  = 0x00000008;
	public static final long SGD_3DES_MAC                  = 0x00000010;

	public static final long SGD_SM1_ECB                   = 0x00000101;
	public static final long SGD_SM1_CBC                   = 0x00000102;
	public static final long SGD_SM1_CFB                   = 0x00000104;
	public static final long SGD_SM1_OFB                   = 0x00000108;
	public static final long SGD_SM1_MAC				   = 0x00000110;
	
	public static final long SGD_SSF33_ECB                 = 0x00000201;
	public static final long SGD_SSF33_CBC                 = 0x00000202;
	public static final long SGD_SSF33_CFB                 = 0x00000204;
	public static final long SGD_SSF33_OFB                 = 0x00000208;
	public static final long SGD_SSF33_MAC                 = 0x00000210;

	public static final long SGD_SMS4_ECB                  = 0x00000401;
	public static final long SGD_SMS4_CBC                  = 0x00000402;
	public static final long SGD_SMS4_CFB                  = 0x00000404;
	public static final long SGD_SMS4_OFB                  = 0x00000408;
	public static final long SGD_SMS4_MAC                  = 0x00000410;
	
	/**
	 * Asymmetric identifiers sit at bit 16 and above, so they never overlap the symmetric ones;
	 * the three SM2 values share the 0x20000 base and differ only in bits 8 to 10.
	 */
	public static final long SGD_RSA                       = 0x00010000;
	public static final long SGD_SM2_1                     = 0x00020100;	//签名（无ZA补课）
	public static final long SGD_SM2_2                     = 0x00020200;	//密钥交换协议
	public static final long SGD_SM2_3                     = 0x00020400;	//加密（无ZA补课）
	
	/**
	 * Hash identifiers reuse small bit values, so SGB_SM3 and SGD_3DES_ECB are both 1; which
	 * meaning applies depends on the call that receives the value.
	 */
	public static final long SGB_SM3                       = 0x00000001;	
	public static final long SGB_SHA1                      = 0x00000002;
	public static final long SGB_SHA256                    = 0x00000004;

	///////////////////////////////////////////////////////////////////////////////
	//安全状态数据特征的定义
	public static final long SECURE_NEVER_ACCOUNT          = 0x00000000;	//不满足
	/**
	 * SECURE_EVERYONE_ACCOUNT (0xFF) has both the administrator bit 0x01 and the user bit 0x10
	 * set, while SECURE_NEVER_ACCOUNT has neither.
	 */
	public static final long SECURE_ADM_ACCOUNT            = 0x00000001;	//管理员权限
	public static final long SECURE_USER_ACCOUNT           = 0x00000010;	//用户权限
	public static final long SECURE_EVERYONE_ACCOUNT       = 0x000000FF;	//任何人都可以

	/**
	 * Unlike the SECURE_* masks, these are plain ordinals 0 and 1 and cannot be combined with a
	 * bitwise or.
	 */
	public static final long ADMIN_TYPE               	   = 0;				
	public static final long USER_TYPE                     = 1;				

	/**
	 * Buffer sizes in bytes: 256 bytes of modulus hold a key of up to 2048 bits, and each CRT part
	 * of a private key gets half that, 128 bytes.
	 */
	private static final int MAX_RSA_MODULUS_LEN           = 256;
	private static final int MAX_RSA_EXPONENT_LEN          = 4;

	/**
	 * These are bit counts; the blobs below divide them by 8, so each ECC coordinate or scalar
	 * buffer is 512/8 = 64 bytes.
	 */
	private static final int ECC_MAX_XCOORDINATE_BITS_LEN  = 512;
	private static final int ECC_MAX_YCOORDINATE_BITS_LEN  = 512;
	private static final int ECC_MAX_MODULUS_BITS_LEN      = 512;

	/**
	 * IV buffer size in bytes for BLOCKCIPHERPARAM.
	 */
	private static final int MAX_IV_LEN                    = 32;
	
	/**
	 * Construction does no device work; the static block has already loaded the libraries by this
	 * point, and the constructor only writes an error-level log line.
	 */
	public SmartCTCAPI(){
		
		Log.e("SmartAPI","new Smart");
	}
	
	//射频读写器模块
    public native long SKF_WaitForDevEvent(byte[] szDevName,long[] pulDevNameLen,long[] pulEvent);
    public native long SKF_CancelWaitForDevEvent();
    public native long SKF_EnumDev(boolean bPresent,byte[] szNameList,long[] pulSize);
    /**
     * The device handle comes back in phDev[0]; that value is the hDev taken by every later
     * device-level call, including SKF_DisConnectDev.
     */
    public native long SKF_ConnectDev(byte[] szName,long[] phDev);
    public native long SKF_DisConnectDev(long hDev);
    public native long SKF_GetDevState(byte[] szDevName,long[] pulDevState);
    public native long SKF_SetLabel(long hDev,byte[] szLabel);
    public native long SKF_GetDevInfo(long hDev,DEVICEINFO pDevInfo);
    /**
     * SKF_LockDev and SKF_UnlockDev take the same hDev, and ulTimeout is passed straight to the
     * native call.
     */
    public native long SKF_LockDev(long hDev,long ulTimeout);
    public native long SKF_UnlockDev(long hDev);
    /**
     * ulCommandLen is passed separately from pbCommand, so the caller has to keep the two
     * consistent, as with every other array-plus-length pair here.
     */
    public native long SKF_Transmit(long hDev,byte[] pbCommand,long ulCommandLen,byte[] pbData,long[] pulDataLen);
    
    //基本服务模块
    public native long SKF_ChangeDevAuthKey(long hDev,byte[] pbKeyValue,long ulKeyLen);
    public native long SKF_DevAuth(long hDev,byte[] pbAuthData,long ulLen);
    /**
     * PIN calls take an application handle rather than a device handle, so SKF_OpenApplication or
     * SKF_CreateApplication must have produced one first; the retry count comes back in
     * pulRetryCount[0].
     */
    public native long SKF_ChangePIN(long hApplication,long ulPINType,byte[] szOldPin,byte[] szNewPin,long[] pulRetryCount);
    /**
     * pbIsDefaultPin is a one-element boolean array for the same reason the counts are long
     * arrays.
     */
    public native long SKF_GetPINInfo(long hApplication,long ulPINType,long[] pulMaxRetryCount,long[] pulRemainRetryCount,boolean[] pbIsDefaultPin);
    public native long SKF_VerifyPIN(long hApplication,long ulPINType,byte[] szPIN,long[] pulRetryCount);
    public native long SKF_UnblockPIN(long hApplication,byte[] szAdminPIN,byte[] szNewUserPIN,long[] pulRetryCount);
    public native long SKF_ClearSecureState(long hApplication);
    
    //文件以下函数的调用都要求登录到应用，会话密钥未协商
    public native long SKF_CreateApplication(long hDev,byte[] szAppName,byte[] szAdminPin,long dwAdminPinRetryCount,byte[] szUserPin,long dwUserPinRetryCount,long dwCreateFileRights,long[] phApplication);
    public native long SKF_EnumApplication(long hDev,byte[] szAppNameList,long[] pulSize);
    public native long SKF_DeleteApplication(long hDev,byte[] szAppName);
    public native long SKF_OpenApplication(long hDev,byte[] szAppName,long[] phApplication);
    public native long SKF_CloseApplication(long hApplication);
    /**
     * File calls address files by name within an application handle; SKF_ReadFile and
     * SKF_WriteFile add an offset and size, so a file can be read or written from a position other
     * than zero.
     */
    public native long SKF_CreateFile(long hApplication,byte[] szFileName,long ulFileSize,long ulReadRights,long ulWriteRights);
    public native long SKF_DeleteFile(long hApplication,byte[] szFileName);
    public native long SKF_EnumFiles(long hApplication,byte[] szFileList,long[] pulSize);
    public native long SKF_GetFileInfo(long hApplication,byte[] szFileName,FILEATTRIBUTE pFileInfo);
    public native long SKF_ReadFile(long hApplication,byte[] szFileName,long ulOffset,long ulSize,byte[] pbOutData,long[] pulOutLen);
    public native long SKF_WriteFile(long hApplication,byte[] szFileName,long ulOffset,byte[] pbData,long ulSize);
    /**
     * Container handles come back in phContainer[0] and are what the key-generation, signing,
     * certificate and session-key calls below expect.
     */
    public native long SKF_CreateContainer(long hApplication,byte[] szContainerName,long[] phContainer);
    public native long SKF_DeleteContainer(long hApplication,byte[] szContainerName);
    public native long SKF_OpenContainer(long hApplication,byte[] szContainerName,long[] phContainer);
    public native long SKF_CloseContainer(long hContainer);
    public native long SKF_EnumContainer(long hApplication,byte[] szContainerName,long[] pulSize);
    
    //密码服务模块，以下函数的调用要求容器会话密钥已协商
    public native long SKF_GenRandom(long hDev,byte[] pbRandom,long ulRandomLen);
    /**
     * The caller allocates the RSA blob objects, whose fixed arrays leave room for a modulus of up
     * to 256 bytes.
     */
    public native long SKF_GenExtRSAKey(long hDev,long ulBitsLen,RSAPRIVATEKEYBLOB pBlob);    
    public native long SKF_GenRSAKeyPair(long hContainer,long ulBitsLen,RSAPUBLICKEYBLOB pBlob);
    public native long SKF_ImportRSAKeyPair(long hContainer,long ulSymAlgId,byte[] pbWrappedKey,long ulWrappedKeyLen,byte[] pbEncryptedData,long ulEncryptedDataLen);
    public native long SKF_RSASignData(long hContainer,byte[] pbData,long ulDataLen,byte[] pbSignature,long[] pulSignLen);
    public native long SKF_RSAVerify(long hDev,RSAPUBLICKEYBLOB pRSAPubKeyBlob,byte[] pbData,long ulDataLen,byte[] pbSignature,long  ulSignLen);
    public native long SKF_RSAExportSessionKey(long hContainer,long ulAlgId,RSAPUBLICKEYBLOB pPubKey,byte[] pbData,long[] pulDataLen,long[] phSessionKey);
    public native long SKF_RSAExportSessionKeyEx(long hContainer,RSAPUBLICKEYBLOB pExtPubKey,byte[] pbData,long[] pulDataLen);
    public native long SKF_ExtRSAPubKeyOperation(long hDev,RSAPUBLICKEYBLOB pPubKey,byte[] pbInput,long ulInputLen,byte[] pbOutput, long[] pulOutputLen);
    public native long SKF_ExtRSAPriKeyOperation(long hDev,RSAPRIVATEKEYBLOB pPriKey,byte[] pbInput,long ulInputLen,byte[] pbOutput, long[] pulOutputLen);
    public native long SKF_ExportPublicKey(long hContainer,boolean bIsExchangePair,byte[] pbBlob,long[] pulBlobLen);
    
    //导入会话密钥句柄(hKey,输出):SKF算法所用的密钥句柄
    public native long SKF_ImportSessionKey(long hContainer,long ulAlgId,byte[] pbWrappedData,long ulWrappedLen,long[] phKey);
    
    //对称加解密
    public native long SKF_SetSymmKey(long hDev,byte[] pbKey,long ulAlgID,long[] phKey);
    /**
     * Only the Init calls take a BLOCKCIPHERPARAM, so the IV, padding and feedback settings reach
     * a key handle there, before SKF_Encrypt or the Update/Final pair on the same hKey.
     */
    public native long SKF_EncryptInit(long hKey,BLOCKCIPHERPARAM EncryptParam);
    public native long SKF_Encrypt(long hKey,byte[] pbData,long ulDataLen,byte[] pbEncryptedData,long[] pulEncryptedLen);
    public native long SKF_EncryptUpdate(long hKey,byte[] pbData,long ulDataLen,byte[] pbEncryptedData,long[] pulEncryptedLen);
    public native long SKF_EncryptFinal(long hKey,byte[] pbEncryptedData,long[] pulEncryptedDataLen);
    public native long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM DecryptParam);
    public native long SKF_Decrypt(long hKey,byte[] pbEncryptedData,long ulEncryptedLen,byte[] pbData,long[] pulDataLen);  
    public native long SKF_DecryptUpdate(long hKey,byte[] pbEncryptedData,long ulEncryptedLen,byte[] pbData,long[] pulDataLen);
    public native long SKF_DecryptFinal(long hKey,byte[] pbDecryptedData,long[] pulDecryptedDataLen);
    
    //摘要服务
    public native long SKF_DigestInit(long hDev,long ulAlgID,ECCPUBLICKEYBLOB pPubKey,byte[] pbID,long ulIDLen,long[] phHash);
    public native long SKF_Digest(long hHash,byte[] pbData,long ulDataLen,byte[] pbHashData,long[] pulHashLen);
    public native long SKF_DigestUpdate(long hHash,byte[] pbData,long ulDataLen);
    public native long SKF_DigestFinal(long hHash,byte[] pbHashData,long[] pulHashLen);
    
    //mac服务
    public native long SKF_MacInit(long hKey,BLOCKCIPHERPARAM pMacParam,long[] phMac);
    public native long SKF_Mac(long hMac,byte[] pbData,long ulDataLen,byte[] pbMacData,long[] pulMacDataLen);
    public native long SKF_MacUpdate(long hMac,byte[] pbData,long ulDataLen);
    public native long SKF_MacFinal(long hMac,byte[] pbMacData,long[] pulMacDataLen);
    
    //关闭
    public native long SKF_CloseHandle(long hHandle);
    
    //椭圆曲线
    public native long SKF_GenECCKeyPair(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pBlob); //生成密钥对，并返回公钥
    public native long SKF_ImportECCKeyPair(long hContainer,ENVELOPEDKEYBLOB pEnvelopedKeyBlob);
    /**
     * The signature comes back in the two 64-byte fields r and s of the ECCSIGNATUREBLOB passed
     * in.
     */
    public native long SKF_ECCSignData(long hContainer,byte[] pbDataBuffer,long ulDataLen,ECCSIGNATUREBLOB pSignature);
    public native long SKF_ECCVerify(long hDev, ECCPUBLICKEYBLOB pECCPubKeyBlob, byte[] pbData, long ulDataLen, ECCSIGNATUREBLOB pSignature);
    public native long SKF_ECCExportSessionKey(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pPubKey,ECCCIPHERBLOB pData,long[] phSessionKey);
    
    //Ex
    public native long SKF_ECCExportSessionKeyEx(long hContainer,ECCPUBLICKEYBLOB pExtPubKey,byte[] pbData,long[] pulDataLen);
    public native long SKF_ExtECCEncrypt(long hDev,ECCPUBLICKEYBLOB pECCPubKeyBlob,byte[] pbPlainText,long ulPlainTextLen,ECCCIPHERBLOB pCipherText);
    public native long SKF_ExtECCDecrypt(long hDev,ECCPRIVATEKEYBLOB pECCPriKeyBlob,ECCCIPHERBLOB pCipherText,byte[] pbPlainText,long[] pulPlainTextLen);
    public native long SKF_ExtECCSign(long hDev,ECCPRIVATEKEYBLOB pECCPriKeyBlob,byte[] pbData,long ulDataLen,ECCSIGNATUREBLOB pSignature);
    public native long SKF_ExtECCVerify(long hDev,ECCPUBLICKEYBLOB pECCPubKeyBlob,byte[] pbData,long ulDataLen,ECCSIGNATUREBLOB pSignature);
    
    //密钥协商
    public native long SKF_GenerateAgreementDataWithECC(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pTempECCPublicKey,byte[] pbID,long ulIDLen,long[] phAgreementHandle);
    public native long SKF_GenerateAgreementDataAndKeyWithECC(long hContainer,long ulAlgId,ECCPUBLICKEYBLOB pSponsorECCPubKey,ECCPUBLICKEYBLOB pSponsorTempECCPubKey,ECCPUBLICKEYBLOB pTempECCPubKey,byte[] pbID,long ulIDLen,byte[] sponsorID,long ulSponsorIDLen,long[] phKeyHandle);
    public native long SKF_GenerateKeyWithECC(long hAgreementHandle,ECCPUBLICKEYBLOB pECCPubKeyBlob,ECCPUBLICKEYBLOB pTempECCPubKeyBlob,byte[] pbID,long ulIDLen,long[] phKeyHandle);
    
    //非对称算法
    public native long SKF_GetContainerType(long hContainer,long[] pulContainerType);	//获得容器类型
    public native long SKF_GenECCExKey(long hContainer,ECCPUBLICKEYBLOB pPubKey,ECCPRIVATEKEYBLOB pPriKey);	//生成椭圆曲线密钥对
    
    /**
     * Certificates travel as raw byte arrays with an explicit length, and the export call reports
     * its length through pulCertLen[0].
     */
    public native long SKF_ImportCertificate(long hContainer,boolean bSignFlag,byte[] pbCert,long ulCertLen);
    public native long SKF_ExportCertificate(long hContainer,boolean bSignFlag,byte[] pbCert,long[] pulCertLen);
    public native long SKF_PrvKeyDecrypt(long hContainer,long ulAlgID,ECCCIPHERBLOB pCipherText,byte[] pbPlainText,long[] pulPlainTextLen);
    public native long SKF_RSADecrypt(long hContainer,long ulAlgID,byte[] pbEncryptData,long ulEncryptDataLen,byte[] pbData,long[] pulDataLen);
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	
	public class VERSION{//设备版本结构
		/**
		 * VERSION is an inner class rather than a static one, so creating one needs an enclosing
		 * SmartCTCAPI instance, for example api.new VERSION().
		 */
		public byte major;//主版本
		public byte minor;//次版本
	}
	public static class DEVICEINFO{//设备信息的数据结构
        /**
         * The VERSION fields start out null, while the byte arrays below are allocated at their
         * fixed sizes whenever a DEVICEINFO is constructed.
         */
        public VERSION Version;//版本
        public byte[] Manufacturer = new byte[64];//设备厂商信息
        public byte[] Issuer = new byte[64];//发行厂商信息
        public byte[] Label = new byte[32];//标签，以空格区分标签中的汉字和字符
        public byte[] SerialNumber = new byte[32];//系列号，每个设备唯一
        public VERSION HWVersion;//设备硬件版本
        public VERSION FirmwareVersion;//厂商定义的固件版本
        public long AlgSymCap;//支持的对称算法
        public long AlgAsymCap;//支持的非对称算法
        public long AlgHashCap;//支持的密码杂凑算法
        public long DevAuthAlgId;//设备认证使用的分组算法标识
        public long TotalSpace;//设备总空间大小
        public long FreeSpace;//用户可用空间大小(FileAttribute(H),cbFile)
        public long MaxECCBufferSize;//能够处理的ECC加密数据的大小
        public long MaxBufferSize;//能够处理的加密数据或明文的大小
        public byte[] Reserved = new byte[64];//保留扩展
	}
	
	public static class FILEATTRIBUTE{//描述文件信息的数据结构
		/**
		 * The name occupies a fixed 32-byte array rather than a String.
		 */
		public byte[] FileName = new byte[32];//文件名
		public long FileSize;//文件大小
		public long ReadRights;//文件读取权限
		public long WriteRights;//文件写权限
	}
	
	public static class RSAPUBLICKEYBLOB{//给出RSA公钥数据结构
		public long AlgID;
		public long BitLen;
		/**
		 * The modulus takes up to 256 bytes and the public exponent 4 bytes.
		 */
		public byte[] Modulus = new byte[MAX_RSA_MODULUS_LEN];
		public byte[] PublicExponent = new byte[MAX_RSA_EXPONENT_LEN];
	}
	
	public static class RSAPRIVATEKEYBLOB{
		public long AlgID;
		public long BitLen;
		public byte[] Modulus = new byte[MAX_RSA_MODULUS_LEN];
		public byte[] PublicExponent = new byte[MAX_RSA_EXPONENT_LEN];
		public byte[] PrivateExponent = new byte[MAX_RSA_MODULUS_LEN];
		/**
		 * The prime, CRT exponent and coefficient arrays are 256/2 = 128 bytes each, half the
		 * modulus buffer.
		 */
		public byte[] Prime1 = new byte[MAX_RSA_MODULUS_LEN/2];
		public byte[] Prime2 = new byte[MAX_RSA_MODULUS_LEN/2];
		public byte[] Prime1Exponent = new byte[MAX_RSA_MODULUS_LEN/2];
		public byte[] Prime2Exponent = new byte[MAX_RSA_MODULUS_LEN/2];
		public byte[] Coefficient = new byte[MAX_RSA_MODULUS_LEN/2];
	}
	
	public static class ECCPUBLICKEYBLOB{
		public long BitLen;
		/**
		 * Each coordinate array is 512/8 = 64 bytes, whatever BitLen holds.
		 */
		public byte[] XCoordinate = new byte[ECC_MAX_XCOORDINATE_BITS_LEN/8];
        public byte[] YCoordinate = new byte[ECC_MAX_YCOORDINATE_BITS_LEN/8];
	}
	
	public static class ECCPRIVATEKEYBLOB{
		public long BitLen;
		public byte[] PrivateKey = new byte[ECC_MAX_MODULUS_BITS_LEN/8];
	}
	
	public static class ECCCIPHERBLOB{
		/**
		 * Fixed layout: 64-byte X and Y, a 32-byte HASH and a 256-byte Cipher array, with
		 * CipherLen held as a separate count.
		 */
		public byte[] XCoordinate = new byte[ECC_MAX_XCOORDINATE_BITS_LEN/8];
		public byte[] YCoordinate = new byte[ECC_MAX_YCOORDINATE_BITS_LEN/8];
		public byte[] HASH = new byte[32];
		public long CipherLen;
		public byte[] Cipher = new byte[256];
	}
	
	public static class ECCSIGNATUREBLOB{
		/**
		 * r and s both use the X-coordinate size, 64 bytes each.
		 */
		public byte[] r = new byte[ECC_MAX_XCOORDINATE_BITS_LEN/8];
		public byte[] s = new byte[ECC_MAX_XCOORDINATE_BITS_LEN/8];
	}
	
	public static class BLOCKCIPHERPARAM{
		/**
		 * The IV array is 32 bytes, and IVLen is held separately from it.
		 */
		public byte[] IV = new byte[MAX_IV_LEN];
		public long IVLen;
		public long PaddingType;
		public long FeedBitLen;
	}
	
	public static class ENVELOPEDKEYBLOB{//ECC的PK算法结构
		public long Version;
		public long ulSymmAlgID;
        public long ulBits;
        /**
         * The encrypted private key array is 64 bytes; PubKey and ECCCipherBlob are not allocated
         * here, unlike the arrays, so they stay null until assigned.
         */
        public byte[] cbEncryptedPriKey = new byte[ECC_MAX_MODULUS_BITS_LEN/8];
        public ECCPUBLICKEYBLOB PubKey;
        public ECCCIPHERBLOB ECCCipherBlob;
	}

}
