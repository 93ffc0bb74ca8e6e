package com.garsadex.ssl.service.https;

/**
 * A file to upload with HttpRequest.setPostFile; it is sent as one part of a multipart/form-data
 * body.
 */
public class FileInfo {
    private final String mFieldName;
    private final String mFilePath;
    private final String mContentType;

    /**
     * @param fieldName   form field name of the part
     * @param filePath    path of the file to send
     * @param contentType content type of the part, null for application/octet-stream
     */
    public FileInfo(String fieldName, String filePath, String contentType) {
        mFieldName = fieldName;
        mFilePath = filePath;
        mContentType = contentType;
    }

    /**
     * @return [0] the names and [1] the values of the upload description, as parallel arrays
     *         (names "name", "path" and "type"; a missing value is "")
     */
    public String[][] toArrays() {
        // Index i of [0] names the value at index i of [1]. The order name, path, type is fixed,
        // and null fields become "", so neither array holds null.
        return new String[][] {
                {"name", "path", "type"},
                {orEmpty(mFieldName), orEmpty(mFilePath), orEmpty(mContentType)}
        };
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
