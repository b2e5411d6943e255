/*
 * Serves files from the output directory and document attachments through links that carry an
 * ES256-signed JWS. filePath and attachmentPath sign a comma-separated payload holding the user
 * id, the tenant and the file coordinates, and build the link from it. handle verifies the token,
 * makes the user from the payload the current Subject, resolves the file from the payload alone
 * and sends it with a MIME type chosen by its suffix. The key pair is generated once per class
 * load and kept only in memory, so links signed before a restart no longer verify afterwards.
 */
package lish.report;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

/**
 * Liefert Dateien und Anhänge über signierte Links aus
 *
 */
public class LisheaneDocumentHttpHandler implements MjHttpHandler {

    /**
     * Prefixes that select the branch in handle; the rest of the request path is not read, because
     * the served file comes from the signed payload.
     */
    public static final String PATH_FILE = "/file/";
    public static final String ATTACHMENT_FILE = "/attachment/";

    private static ECKey jwk;
    private static ECKey jwkPublic;
    private static JWSSigner jwsSigner;
    private static JWSVerifier verifier;

    static {
        try {
            // A fresh P-256 key with the class's simple name as key ID; a JOSEException here makes
            // class initialization fail.
            jwk = new ECKeyGenerator(Curve.P_256).keyID(LisheaneDocumentHttpHandler.class.getSimpleName()).generate();
            jwkPublic = jwk.toPublicJWK();

            jwsSigner = new ECDSASigner(jwk);
            verifier = new ECDSAVerifier(jwkPublic);
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    public LisheaneDocumentHttpHandler() {
        Resources.addMimeType(".pdf", "application/pdf");
        Resources.addMimeType(".mv.db", "application/x-binary");
    }

    /**
     * Signs the payload userId,tenant,fileName, e.g. "7,3,a.pdf" for user 7 of tenant 3; handle
     * reads the parts back by position after splitting on commas.
     */
    public static String filePath(User user, String fileName) {
        try {
            final Object userId = user.getId();
            final Integer tenant = user.tenant;

            final JWSObject jwsObject = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(jwk.getKeyID()).build(), new Payload(userId + "," + tenant + "," + fileName));
            jwsObject.sign(jwsSigner);

            return PATH_FILE + fileName + "?jwt=" + jwsObject.serialize();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same scheme with five payload parts, userId,tenant,documentType,documentNumber,fileName,
     * where documentType is the DocumentType constant name; handle maps it back to a class whose
     * simple name is the attachment directory.
     */
    public static String attachmentPath(User user, Class<?> documentViewClass, String documentNumber, String fileName) {
        try {
            final Object userId = user.getId();
            final Integer tenant = user.tenant;
            final String documentType = DocumentView.DocumentType.valueOf(documentViewClass).name();

            final JWSObject jwsObject = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(jwk.getKeyID()).build(), new Payload(userId + "," + tenant + "," + documentType + "," + documentNumber + "," + fileName));
            jwsObject.sign(jwsSigner);

            return ATTACHMENT_FILE + documentType + "/" + documentNumber + "/" + fileName + "?jwt=" + jwsObject.serialize();
        } catch (JOSEException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handle(MjHttpExchange exchange) {
        String path = exchange.getPath();
        boolean isFile = path.startsWith(PATH_FILE);
        boolean isAttachment = path.startsWith(ATTACHMENT_FILE);

        if (isFile || isAttachment) {
            try {
                String jwt = exchange.getParameter("jwt");
                JWSObject jwsObject = JWSObject.parse(jwt);

                // A token signed with another key, such as one from before a restart, fails here
                // and gets 403.
                boolean verified = jwsObject.verify(verifier);

                if (!verified) {
                    exchange.sendForbidden();
                } else {
                    final String[] payloadStrings = jwsObject.getPayload().toString().split(",");
                    Integer tenant = 0;

                    // The user row has to be read inside its tenant, so a placeholder user holding
                    // only the payload's tenant becomes the Subject first; without multi-tenancy
                    // the tenant stays 0.
                    if (LisheaneRepository.isMultiTenant()) {
                        tenant = Integer.parseInt(payloadStrings[1]);
                        final User tempUser = new User();
                        tempUser.tenant = tenant;
                        Subject.setCurrent(new Subject(tempUser));
                    }

                    // A non-numeric id throws NumberFormatException and ends in the 500 branch; an
                    // unknown id gets 403.
                    final User user = Backend.read(User.class, Integer.parseInt(payloadStrings[0]));
                    if (user != null) {
                        user.tenant = tenant;

                        try {
                            Subject.setCurrent(new Subject(user));

                            File file = null;
                            if (isFile) {
                                // If no out directory is found, file stays null and the request
                                // gets 404.
                                Optional<File> directory = FileUtil.FileCategory.out.getDirectory(false);
                                if (directory.isPresent()) {
                                    file = new File(directory.get(), payloadStrings[2]);
                                }
                            } else if(isAttachment) {
                                final String directoryName = DocumentView.DocumentType.valueOf(payloadStrings[2]).getClazz().getSimpleName();
                                final Optional<File> documentClassDirectory = FileUtil.getDirectory(directoryName, false);
                                final Optional<File> documentNumberDirectory = FileUtil.getDirectory(documentClassDirectory, payloadStrings[3], false);
                                if (documentNumberDirectory.isPresent()) {
                                    file = new File(documentNumberDirectory.get(), payloadStrings[4]);
                                }
                            }
                            if (file != null && file.exists()) {
                                String mimeType = null;
                                int pos = file.getName().lastIndexOf('.');
                                // The check pos > 0 skips names that start with a dot. Resources
                                // stores the postfixes registered in the constructor without the
                                // dot, so the suffix is looked up without it, e.g. "pdf".
                                if (pos > 0 && pos < file.getName().length()) {
                                    mimeType = Resources.getMimeType(file.getName().substring(pos + 1));
                                }
                                if (mimeType == null) {
                                    mimeType = "application/x-binary";
                                }
                                byte[] data = Files.readAllBytes(file.toPath());
                                exchange.sendResponse(200, data, mimeType);
                            } else {
                                exchange.sendNotfound();
                            }
                        } finally {
                            Subject.setCurrent(null);
                        }
                    } else {
                        exchange.sendForbidden();
                    }
                }
            } catch (JOSEException | ParseException e) {
                // Unparsable tokens and signing errors answer 404, just like a missing file.
                exchange.sendNotfound();
            } catch (Exception x) {
                // Other failures, such as a payload with too few parts or a read error, answer 500
                // with the exception message.
                exchange.sendResponse(500, x.getMessage(), "plain/text");
            } finally {
                // Also clears the placeholder Subject on paths that skip the inner finally, such
                // as an unknown user.
                Subject.setCurrent(null);
            }
        }
    }
}
