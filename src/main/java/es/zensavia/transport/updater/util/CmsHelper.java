/*
 * Decrypts CMS enveloped data into a stream and checks single-signer CMS signed data against one
 * certificate taken from a key store, copying out the signed content. A lazily created singleton
 * holds that certificate and a Bouncy Castle provider. Its constructor registers the provider and
 * loads the certificate, so verify needs getInstance or init to have run first, while decrypt is
 * static. Provider registration, certificate lookup, public key extraction and error-message
 * building go through private static wrappers. Each wrapper links once through the bootstrap Sb
 * into a call site cached in Linkage's shared eleven-slot table, then invokes that site's target.
 */
package es.zensavia.transport.updater.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts CMS enveloped data and verifies CMS signed data against a
 * certificate loaded from the key store.
 * Library calls are linked through dynamically resolved call sites.
 */
public class CmsHelper {

	private static final Logger LOG = LoggerFactory.getLogger(CmsHelper.class);

	/**
	 * Set once by the constructor from a key store entry; verify checks the single signer against
	 * its public key.
	 */
	private X509Certificate signerCertificate;
	/**
	 * Registered by the constructor through addProvider and passed explicitly to signer
	 * verification.
	 */
	private BouncyCastleProvider provider = new BouncyCastleProvider();
	
	private static CmsHelper instance;
	
	/**
	 * Created on the first call and returned unchanged on later calls.
	 */
	public static CmsHelper getInstance() {
		
		if(instance == null)
			instance = new CmsHelper();
		
		return instance;
	}
	
	/**
	 * Forces construction, so provider registration, certificate loading and any failure they
	 * raise happen here rather than at first use.
	 */
	public static void init() {
		getInstance();
	}
	
	/**
	 * If certificate work throws CertificateException or KeyStoreException, the error is logged
	 * and rethrown as IllegalStateException. The exception leaves getInstance before the
	 * assignment, so instance stays null and the next call tries again.
	 */
	private CmsHelper() { 
		addProvider(provider);
		try {
			// The returned factory is not kept; only an exception from this call affects
			// construction.
			certificateFactory(b$b.v(""));
			KeyStore store = es.zensavia.transport.a.e.a();

			// The cast assumes the entry is an X.509 certificate; any other type throws
			// ClassCastException, which the catch below does not handle.
			signerCertificate = (X509Certificate) certificateOf(store, b$b.v(""));
		} catch (CertificateException | KeyStoreException e) {
			LOG.error(b$b.v(""), e);
			throw new IllegalStateException(e);
		}

		if(LOG.isDebugEnabled())
			LOG.debug(b$b.v(""), signerCertificate);
	}

	/**
	 * Parses the enveloped data from a buffered view of input, requires exactly one recipient,
	 * then streams that recipient's recovered content into out. CMSException and
	 * NoSuchProviderException become IllegalArgumentException, while I/O failures pass through as
	 * IOException.
	 */
	public static void decrypt(InputStream input, OutputStream out) throws IOException {

		try {
			CMSEnvelopedDataParser cmsEnvDatParser = new CMSEnvelopedDataParser(new BufferedInputStream(input));
			RecipientInformationStore recipients = cmsEnvDatParser.getRecipientInfos();

			int size = recipients .size();
			// Zero recipients, or two or more, are rejected here, so the iterator below always
			// yields exactly one entry; the count, e.g. 2, is handed to the message builder.
			if(size != 1) throw new IllegalArgumentException(envelopeSizeMessage(envelopeSizeBuilder(new StringBuilder(b$e.I("")), size)));

			// Only a key-transport recipient is accepted; any other recipient type throws an
			// uncaught ClassCastException.
			KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) recipients.getRecipients().iterator().next();
			CMSTypedStream recData =  recipient.getContentStream(es.zensavia.transport.a.b.a().e(), b$e.I(""));
			InputStream stream = recData.getContentStream();	
			// Content is read through the recipient stream while it is copied, so out may already
			// hold part of the data if reading fails midway.
			IOUtils.copy(stream, out);

			cmsEnvDatParser.close();
		}catch(CMSException | NoSuchProviderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads the whole signed message, requires exactly one signer and checks it with
	 * signerCertificate's public key and provider. Only after that check passes is the
	 * encapsulated content written to target. A failed check throws IllegalArgumentException built
	 * with the signer id; CMS, algorithm and provider errors are logged and wrapped as
	 * IOException.
	 */
	public final void verify(InputStream signedObject, OutputStream target) throws IOException {

		try {
			CMSSignedData signedData = new CMSSignedData(signedObject);
			SignerInformationStore signerInfo = signedData.getSignerInfos(); 

			int size = signerInfo.size();
			// A message with no signers, or with several, is rejected before any signature is
			// checked.
			if(size != 1) throw new IllegalArgumentException(signatureSizeMessage(signedSizeBuilder(new StringBuilder(b$b.v("")), size)));

			Collection signers = signerInfo.getSigners(); 
			SignerInformation signer = (SignerInformation)signers.iterator().next();

			// The key comes from the key store certificate loaded at construction, not from any
			// certificate carried inside the message.
			boolean correct = signer.verify(publicKeyOf(signerCertificate), provider);

			if(!correct)
				throw new IllegalArgumentException(signatureMessage(signedIdBuilder(new StringBuilder(b$b.v("")), signer.getSID())));

			CMSProcessable data = signedData.getSignedContent();
			// Reached only after a passing check, so target receives no content from a message
			// whose signature failed.
			data.write(target);

		} catch (CMSException | NoSuchAlgorithmException | NoSuchProviderException e) {
			LOG.error(b$b.v(""), e);
			throw new IOException(e);
		}
	}

	/*
	 * Bootstrap for the call sites: derives a key stream from the seed and
	 * decodes the owner class, method name and descriptor from the info chars.
	 */
	private static Object Sb(Object invoker, Object seed, Object type, Object info) 
	{
		try { 
			// Four 32-bit accumulators; int overflow wraps and is part of the mixing.
			int stateA = 0;
			int stateB = 0;
			int stateC = 0;
			int stateD = 0;
			int[] seedWords = new int[4];

			char[] seedChars = null;
			// The seed may be a String or a char array; a failed cast selects the other form.
			try {
				seedChars = ((String)seed).toCharArray();
			}catch(Exception ex) {
				seedChars = (char[])seed;
			}

			// Each pair of seed chars forms one word, high char second: seedWords[0] = chars[1] <<
			// 16 | chars[0]. A seed shorter than 8 chars throws here, which ends as
			// BootstrapMethodError.
			seedWords[0] = seedChars[1] << 16 | (seedChars[0]);
			seedWords[1] = seedChars[3] << 16 | (seedChars[2]);
			seedWords[2] = seedChars[5] << 16 | (seedChars[4]);
			seedWords[3] = seedChars[7] << 16 | (seedChars[6]);

			char[] decode = null;
			try {
				// A char-array info is decoded in place, so the caller's array is altered.
				decode = (char[])info;
			}catch(Exception ex) {
				decode = ((String)info).toCharArray();
			}

			for(int y = 0, yl = decode.length; y < yl; y++) {
				// refresh the key stream every 8 chars
				if(y % 8 == 0) {
 					// 48 rounds per refresh, each folding seedWords[i % 4] and the round index
 					// into the state. The state carries over, so each block of 8 chars gets a
 					// fresh key stream.
 					for(int i = 0; i <= 47; i++) {
						stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + seedWords[i % 4] + (i);
 						stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + seedWords[i % 4] + (i);
 				 		stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + seedWords[i % 4] + (i);
 				 		stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + seedWords[i % 4] + (i);
 					}
				}
				// Cases 0 and 2 (and 4, 6) use the high 16 bits of stateA or stateC; odd cases use
				// stateB or stateD, of which the char compound assignment keeps only the low 16
				// bits.
				switch (y % 8) {
				case 0:
					decode[y] ^= stateA >> 16;
					break;
				case 1:
					decode[y] ^= stateB;
					break;
				case 2:
					decode[y] ^= stateC >> 16;
					break;
				case 3:
					decode[y] ^= stateD;
					break;
				case 4:
					decode[y] ^= stateA >> 16;
					break;
				case 5:
					decode[y] ^= stateB;
					break;
				case 6:
					decode[y] ^= stateC >> 16;
					break;
				case 7:
					decode[y] ^= stateD;
					break;
				}
			}

			// Decoded layout: char 0 is the lookup tag, char 1 is the class-name length n, and the
			// name starts at index 2. Char n+2 is the method-name length m, the method name starts
			// at n+3, and the descriptor runs from n+m+3 to the end. For n = 5 and m = 3, the
			// method name is at 8–10 and the descriptor starts at 11.
			Class ownClass = Class.forName(new String(decode, 2, decode[1]));
			MethodHandle mh = null;

			// Tag 0xB8 uses findStatic; every other tag uses findVirtual, whose handle takes the
			// receiver as its first argument.
			switch(decode[0]) {
			case 0xB8:
				mh = ((MethodHandles.Lookup)invoker).findStatic(ownClass, new String(decode, decode[1] + 3, decode[decode[1] + 2]), MethodType.fromMethodDescriptorString(new String(decode, decode[1] + decode[decode[1] + 2] + 3, decode.length - (decode[1] + (decode[decode[1] + 2]) + 3)), CmsHelper.class.getClassLoader()));
				break;
			default:
				mh = ((MethodHandles.Lookup)invoker).findVirtual(ownClass, new String(decode, decode[1] + 3, decode[decode[1] + 2]), MethodType.fromMethodDescriptorString(new String(decode, decode[1] + decode[decode[1] + 2] + 3, decode.length - (decode[1] + (decode[decode[1] + 2]) + 3)), CmsHelper.class.getClassLoader()));
			}

			// asType adapts the found handle to the site's declared type, such as Object
			// parameters, so the wrappers can call it with invokeExact.
			return new ConstantCallSite(mh.asType((MethodType) type));
		}
		catch (Exception e)
		{
			// Any failure, such as a short seed, an unknown class or a bad descriptor, becomes
			// BootstrapMethodError with no cause attached.
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Shape of Sb: four Object parameters and an Object result, used to look it up in
	 * bootstrapHandle.
	 */
	private static MethodType bootstrapType()
	{     
		Class[] parameters = { 
			Object.class, Object.class, Object.class, Object.class 
		};   
                                                                            
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Site type for addProvider; Linkage.site throws WrongMethodTypeException unless the linked
	 * target has exactly this type.
	 */
	private static MethodType intType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(int.class, parameters);
	}

	private static MethodType certificateFactoryType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(CertificateFactory.class, parameters);
	}

	private static MethodType certificateType()
	{     
		Class[] parameters = { 
			Object.class, Object.class 
		};   
                                                                            
		return MethodType.methodType(Certificate.class, parameters);
	}

	/**
	 * The same String(Object) shape is built by signatureSizeType and signatureMessageType, yet
	 * each wrapper still links its own call site.
	 */
	private static MethodType envelopeSizeType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * The int parameter stays primitive, so the count reaches the target without boxing.
	 */
	private static MethodType envelopeSizeBuilderType()
	{     
		Class[] parameters = { 
			Object.class, int.class 
		};   
                                                                            
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static MethodType signatureSizeType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType signedSizeBuilderType()
	{     
		Class[] parameters = { 
			Object.class , int.class
		};   
                                                                            
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static MethodType publicKeyType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(PublicKey.class, parameters);
	}

	private static MethodType signatureMessageType()
	{     
		Class[] parameters = { 
			Object.class 
		};   
                                                                            
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType signedIdBuilderType()
	{     
		Class[] parameters = { 
			Object.class, Object.class 
		};   
                                                                            
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * One table slot per wrapper holds either the linked value or the LinkageError from the first
	 * attempt. A failed link is therefore rethrown on every later call instead of being retried.
	 */
	private final static class Linkage {
		
		/**
		 * Slot 1 holds the bootstrap handle; slots 0 and 2–10 hold the wrappers' call sites.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11); 
		
		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet lets only the first writer win; a racing thread gets the winner's
			// entry back, so every caller shares one linkage per slot.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}
	
		/**
		 * Runs the bootstrap with (lookup, name, type, info) and rejects any result that is not a
		 * CallSite or whose target type differs from args[2]. Errors pass through unchanged, and
		 * other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		/**
		 * Maps each reflective exception to the matching linkage error, e.g. NoSuchMethodException
		 * to NoSuchMethodError, falling back to IncompatibleClassChangeError and keeping the
		 * cause. A cause that is already a LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();
			LinkageError res = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				res = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				res = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				res = new NoSuchFieldError(e.getMessage());
			res.initCause(e.getCause() == null ? e : e.getCause());
			return res;
		}
			
	        /**
	         * Rethrows any throwable, including checked ones, unwrapped through an unchecked cast
	         * to T; the RuntimeException return type only lets callers write throw.
	         */
	        @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}

	/**
	 * Links slot 0 on first use, then invokes its target with provider; the constructor ignores
	 * the int result.
	 */
	private static int addProvider(Object provider)
	{
		Linkage l = Linkage.cells.get(0);	
		if (l == null) {	
			try {
				l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(0, null, e);	
			}
		}	
		try {
			// invokeExact needs the static types to match the site exactly, an Object argument and
			// an int result, hence the (int) cast.
			return (int)((CallSite)l.get()).getTarget().invokeExact(provider);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Caches Sb's handle in slot 1; a lookup failure is converted once through Linkage.failure and
	 * then thrown on each call.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage l = Linkage.cells.get(1);

		if (l == null) {
			try {
			  	l = Linkage.keep(1, MethodHandles.lookup().findStatic(CmsHelper.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) { l = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				l = Linkage.keep(1, null, e);
			}
		}
		
		return (MethodHandle)l.get();
	}

	/**
	 * Slot 2; the constructor passes a string from b$b.v as its only argument.
	 */
	private static CertificateFactory certificateFactory(Object type)
	{
		Linkage l = Linkage.cells.get(2);	
		if (l == null) {	
			try {
				l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateFactoryType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(2, null, e);	
			}
		}	
		try {
			return (CertificateFactory)((CallSite)l.get()).getTarget().invokeExact(type);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 3; the constructor passes the key store and a string from b$b.v, then casts the result
	 * to X509Certificate.
	 */
	private static Certificate certificateOf(Object store, Object alias)
	{
		Linkage l = Linkage.cells.get(3);	
		if (l == null) {	
			try {
				l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(3, null, e);	
			}
		}	
		try {
			return (Certificate)((CallSite)l.get()).getTarget().invokeExact(store, alias);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 4; turns the builder from envelopeSizeBuilder into decrypt's exception message.
	 */
	private static String envelopeSizeMessage(Object builder)
	{
		Linkage l = Linkage.cells.get(4);	
		if (l == null) {	
			try {
				l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", envelopeSizeType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(4, null, e);	
			}
		}	
		try {
			return (String)((CallSite)l.get()).getTarget().invokeExact(builder);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 5; receives a new builder and the recipient count from decrypt and returns the builder
	 * passed on to envelopeSizeMessage.
	 */
	private static StringBuilder envelopeSizeBuilder(Object builder, int size)
	{
		Linkage l = Linkage.cells.get(5);	
		if (l == null) {	
			try {
				l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", envelopeSizeBuilderType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(5, null, e);	
			}
		}	
		try {
			return (StringBuilder)((CallSite)l.get()).getTarget().invokeExact(builder, size);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 6; produces verify's message for a wrong signer count.
	 */
	private static String signatureSizeMessage(Object builder)
	{
		Linkage l = Linkage.cells.get(6);	
		if (l == null) {	
			try {
				l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signatureSizeType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(6, null, e);	
			}
		}	
		try {
			return (String)((CallSite)l.get()).getTarget().invokeExact(builder);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 7; receives a new builder and the signer count from verify.
	 */
	private static StringBuilder signedSizeBuilder(Object builder, int size)
	{
		Linkage l = Linkage.cells.get(7);	
		if (l == null) {	
			try {
				l = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signedSizeBuilderType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(7, null, e);	
			}
		}	
		try {
			return (StringBuilder)((CallSite)l.get()).getTarget().invokeExact(builder, size);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 8; verify passes signerCertificate and uses the returned PublicKey for the signature
	 * check.
	 */
	private static PublicKey publicKeyOf(Object certificate)
	{
		Linkage l = Linkage.cells.get(8);	
		if (l == null) {	
			try {
				l = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", publicKeyType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(8, null, e);	
			}
		}	
		try {
			return (PublicKey)((CallSite)l.get()).getTarget().invokeExact(certificate);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 9; produces verify's message when the signature check fails.
	 */
	private static String signatureMessage(Object builder)
	{
		Linkage l = Linkage.cells.get(9);	
		if (l == null) {	
			try {
				l = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signatureMessageType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(9, null, e);	
			}
		}	
		try {
			return (String)((CallSite)l.get()).getTarget().invokeExact(builder);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 10; receives a builder and the signer id from verify, and its result goes to
	 * signatureMessage.
	 */
	private static StringBuilder signedIdBuilder(Object builder, Object signerId)
	{
		Linkage l = Linkage.cells.get(10);	
		if (l == null) {	
			try {
				l = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signedIdBuilderType(), ""), null);
			}	catch (LinkageError e) {	
				l = Linkage.keep(10, null, e);	
			}
		}	
		try {
			return (StringBuilder)((CallSite)l.get()).getTarget().invokeExact(builder, signerId);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

}
