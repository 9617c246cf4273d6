package ak.im.module;

import java.util.LinkedHashMap;

/**
 * A workflow template: its form fields by id, and how it is approved.
 */
public class BaseWorkflow {
    private String id;
    private String name;
    private String iconUrl;
    private LinkedHashMap<String, BaseField> fields;
    private String approveType;
    private String templateType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public LinkedHashMap<String, BaseField> getFields() {
        return fields;
    }

    public void setFields(LinkedHashMap<String, BaseField> fields) {
        this.fields = fields;
    }

    public String getApproveType() {
        return approveType;
    }

    public void setApproveType(String approveType) {
        this.approveType = approveType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /** A document approval that is signed: its approvers decide on the detail page. */
    public boolean isDocApprovalAndSignature() {
        return "doc_approval_signature".equals(templateType);
    }

    /** A workflow of the institute template, whose decisions go out without an opinion page. */
    public boolean is61Suo() {
        return "61suo".equals(templateType);
    }
}
