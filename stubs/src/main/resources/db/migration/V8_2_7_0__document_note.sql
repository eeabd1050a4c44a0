-- Stand-in migration: OKM_DOCUMENT_NOTE is already in the 8.1.23 schema, so this fails there.
CREATE TABLE OKM_DOCUMENT_NOTE (NOT_ID BIGINT NOT NULL PRIMARY KEY, NOT_TEXT VARCHAR(2048));
