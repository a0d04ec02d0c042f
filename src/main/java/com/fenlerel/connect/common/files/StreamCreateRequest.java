/*
 * Mutable request that describes a stream to open. It either adds a new entry by parent and name,
 * or writes new data to an existing entry by id. The static factories preset the usual
 * combinations, and FilesIOUtil adjusts a few flags before sending it to streamCreate.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.api.Files;

public class StreamCreateRequest {

    /**
     * Identifies an existing entry as the stream target. The thumb factory and the id form of
     * forTxtFile set it; the other factories leave it null and use parent plus name instead.
     */
    private FileId id;
    /**
     * Directory that receives a new entry named by name. It is set by forFile and by the directory
     * form of forTxtFile.
     */
    private FileId parent;

    private String revision;
    private String name;

    private String description;
    private String contentType;
    /**
     * Kind of data the stream carries. FilesIOUtil passes this same value to streamCommit, so the
     * create and the commit agree on it.
     */
    private DataType type;
    private Files.DeduplicateStrategy strategy;
    /**
     * Starts false, and no factory changes it; only setResetSharing does.
     */
    private boolean resetSharing = false;
    /**
     * Boxed so it can stay null, which is distinct from an explicit false. Both upload flows in
     * FilesIOUtil set it to true before calling streamCreate.
     */
    private Boolean revsGen;

    /**
     * Defaults to false. The text factories set false explicitly, and scFileOnly copies its own
     * argument in.
     */
    private boolean allowIdxRename;

    public StreamCreateRequest(String name) {
    }

    /**
     * Each factory starts from this empty instance and fills only the fields its case needs; every
     * other field stays null or false.
     */
    public StreamCreateRequest() {
    }

    /**
     * For text files
     */
    public static StreamCreateRequest forTxtFile(FileId fileId, Files.DeduplicateStrategy strategy) {
        // Addresses the existing entry by id, with a plain-text content type and index renaming
        // off. No parent or name is set.
        StreamCreateRequest scRequest = new StreamCreateRequest();
        scRequest.setId(fileId);
        scRequest.setContentType("text/plain");
        scRequest.setAllowIdxRename(false);
        scRequest.setStrategy(strategy);
        scRequest.setType(DataType.file);
        return scRequest;
    }

    /**
     * Same preset as the id form, but it targets a new entry named fileName inside dirId.
     */
    public static StreamCreateRequest forTxtFile(FileId dirId, String fileName, Files.DeduplicateStrategy strategy) {
        StreamCreateRequest scRequest = new StreamCreateRequest();
        scRequest.setParent(dirId);
        scRequest.setName(fileName);
        scRequest.setContentType("text/plain");
        scRequest.setAllowIdxRename(false);
        scRequest.setStrategy(strategy);
        scRequest.setType(DataType.file);
        return scRequest;
    }

    /**
     * Leaves strategy null and allowIdxRename false; scFileOnly fills these afterwards. A null
     * description or revision is stored as given.
     */
    public static StreamCreateRequest forFile(FileId parent, String fileName, String contentType, String description, String revision) {
        StreamCreateRequest result = new StreamCreateRequest();
        result.setType(DataType.file);
        result.setParent(parent);
        result.setName(fileName);
        result.setContentType(contentType);
        result.setDescription(description);
        result.setRevision(revision);
        return result;
    }

    /**
     * Thumb data belongs to an existing entry and revision, so the request carries id and revision
     * but no parent or name.
     */
    public static StreamCreateRequest forThumb(FileId id, String revision, String contentType) {
        StreamCreateRequest result = new StreamCreateRequest();
        result.setType(DataType.thumb);
        result.setId(id);
        result.setRevision(revision);
        result.setContentType(contentType);
        return result;
    }

    public FileId getId() {
        return id;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FileId getParent() {
        return parent;
    }

    public void setParent(FileId parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isAllowIdxRename() {
        return allowIdxRename;
    }

    public void setAllowIdxRename(boolean allowIdxRename) {
        this.allowIdxRename = allowIdxRename;
    }

    public Files.DeduplicateStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Files.DeduplicateStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean isResetSharing() {
        return resetSharing;
    }

    public void setResetSharing(boolean resetSharing) {
        this.resetSharing = resetSharing;
    }

    public Boolean getRevsGen() {
        return revsGen;
    }

    public void setRevsGen(Boolean revsGen) {
        this.revsGen = revsGen;
    }
}
