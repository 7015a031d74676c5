/*
 * Sends one archived invoice to KSeF or queues it for a later batch, depending on the send method.
 * execute first resolves the configuration. A batch send only writes a pending row through
 * ExportedDocumentTableService and returns. An interactive send reads the file bytes and submits
 * them through the v1 or v2 service chosen by the configuration's API version. It then records the
 * returned reference numbers and session token in that table and only afterwards sets the
 * reference number variable. Any failure, including an unknown method name or a malformed planned
 * date, reaches the host as an AcceptanceException.
 */
package com.valdador.plugin.plusksef.autotask;

import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.enums.InvoiceSendMethod;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.service.KSeFServiceApiV1;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.api.v2.services.dto.SendInvoiceResponseV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.document.service.KsefDocumentService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Sends an archived invoice to KSeF in an interactive session now (the reference number of the
 * sent invoice goes into the variable, for LoadInvoiceStatusFromKSeF), or records it for
 * SendInvoicesToKSeFBatchSession to send in a batch session at the planned date
 * (yyyy-MM-dd HH:mm:ss, default now). Either way the invoice gets its row among the exported
 * documents.
 */
@Application
public class SendInvoiceToKSeF {

    /**
     * Base of the application id and of every message key built from it.
     */
    private static final String ID = "plusksef.autotask.SendInvoiceToKSeF";
    /**
     * Status text stored in the row of an invoice queued for a batch session and not yet sent.
     */
    private static final String PENDING_BATCH_SUBMISSION = "Pending KSeF Batch Submission.";
    /**
     * Status text stored in the row of an invoice sent in an interactive session.
     */
    private static final String SENT = "Sent to KSeF.";

    @Autowired
    private ConfigurationService configService;

    @Autowired
    private KsefDocumentService ksefDocumentService;

    @Autowired
    private KSeFServiceApiV1 kSeFServiceApiV1;

    @Autowired
    private KSeFServiceApiV2 kSeFServiceApiV2;

    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
            .id(ID)
            .name(ID + ".name")
            .description(ID + ".desc")
            .category(Categories.KSEF)
            .icon(DivanteIcon.XML)
            .parameter()
                .id("fileId")
                .name(ID + ".param.fileId.name")
                .description(ID + ".param.fileId.desc")
                .type(Types.INTEGER)
                .create()
            .parameter()
                .id("configId")
                .name(ID + ".param.configId.name")
                .description(ID + ".param.configId.desc")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("sendMethod")
                .name(ID + ".param.sendMethod.name")
                .description(ID + ".param.sendMethod.desc")
                .type(Types.STRING)
                .defaultValue(InvoiceSendMethod.INTERACTIVE_SESSION.name())
                .create()
            .parameter()
                .id("referenceNumberVariable")
                .name(ID + ".param.referenceNumberVariable.name")
                .description(ID + ".param.referenceNumberVariable.desc")
                .type(Types.VARIABLE)
                .optional()
                .create()
            .parameter()
                .id("plannedSendDate")
                .name(ID + ".param.plannedSendDate.name")
                .description(ID + ".param.plannedSendDate.desc")
                .type(Types.STRING)
                .optional()
                .create();
    }

    public void execute(
            @Param Integer fileId,
            @Param String configId,
            @Param String sendMethod,
            @Param Variable referenceNumberVariable,
            @Param String plannedSendDate,
            WorkflowContext context) throws Exception {
        try {
            Assert.notNull(fileId, "fileId is required");
            // An unreadable or missing configuration surfaces here as an IOException and is
            // wrapped below.
            KsefImportConfig config = configService.readConfigurationFromPCM(configId);
            // valueOf matches the constant name exactly, case included. An unknown name throws
            // IllegalArgumentException and a null one throws NullPointerException. The definition
            // defaults the parameter to INTERACTIVE_SESSION.
            InvoiceSendMethod method = InvoiceSendMethod.valueOf(sendMethod);
            // One instant serves as the send date and as the default planned date, so a blank
            // plannedSendDate makes the batch entry due at once.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if (method == InvoiceSendMethod.BATCH_SESSION) {
                // Checked before any row is written, so a v1 configuration leaves no pending entry
                // behind.
                Assert.isTrue(config.getApiVersion() == KsefApiVersion.V2, "Batch session is only supported for KSeF API v2");
                // The reference numbers and session token are null because nothing has been sent
                // yet. The last argument is the planned date, which Timestamp.valueOf parses after
                // trimming in the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A value without the time
                // part throws IllegalArgumentException.
                exportedDocumentTableService.addInfo(config, fileId, null, null, context.getActivityId(), context.getProcessId(),
                        null, PENDING_BATCH_SUBMISSION, now, method,
                        StringUtils.isBlank(plannedSendDate) ? now : Timestamp.valueOf(plannedSendDate.trim()));
                // In batch mode the reference number variable is never touched, so it keeps
                // whatever value it had.
                return;
            }
            // The parameter is optional in the definition because the batch branch above does
            // without it. An interactive send needs it.
            Assert.notNull(referenceNumberVariable, "referenceNumberVariable is required for an interactive session");
            byte[] invoice = ksefDocumentService.getDocumentBytes(fileId);
            String exportReferenceNumber;
            String sessionReferenceNumber;
            String sessionToken;
            // Every API version other than V2 takes the v1 path.
            if (config.getApiVersion() == KsefApiVersion.V2) {
                // The v2 service is given the whole configuration and reports the session it used
                // alongside the invoice's reference number.
                SendInvoiceResponseV2 response = kSeFServiceApiV2.sendInvoice(config, invoice);
                exportReferenceNumber = response.getExportReferenceNumber();
                sessionReferenceNumber = response.getSessionInfo().getSessionReferenceNumber();
                sessionToken = response.getSessionInfo().getAccessToken();
            } else {
                // With v1 the session is obtained first, and its token then authorises the send.
                SessionInfo session = kSeFServiceApiV1.getSession(config);
                exportReferenceNumber = kSeFServiceApiV1.sendInvoice(config.getKsefUrl(), session.getSessionToken(), invoice)
                        .getElementReferenceNumber();
                sessionReferenceNumber = session.getReferenceNumber();
                sessionToken = session.getSessionToken();
            }
            // The row is written before the variable is set. A failure in setValue therefore still
            // leaves the sent invoice recorded.
            exportedDocumentTableService.addInfo(config, fileId, exportReferenceNumber, sessionReferenceNumber,
                    context.getActivityId(), context.getProcessId(), sessionToken, SENT, now, method, null);
            referenceNumberVariable.setValue(exportReferenceNumber);
        } catch (Exception e) {
            throw new AcceptanceException(e.getMessage(), e);
        }
    }
}
