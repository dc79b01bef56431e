-- Tables of the msgframe producer's persistence; run once on the database that the
-- config's <persistence><dataSource> names.
CREATE TABLE MSGF_PRODUCER_EXCEPTION (
    MSG_ID VARCHAR(64),
    TOPIC VARCHAR(255),
    MSG_BODY BLOB,
    EXCEPTION_TEXT VARCHAR(4000),
    CREATE_TIME TIMESTAMP
);

CREATE TABLE MSGF_SEND_LOG (
    MSG_ID VARCHAR(64),
    TOPIC VARCHAR(255),
    CENTER VARCHAR(64),
    MSG_BODY BLOB,
    CREATE_TIME TIMESTAMP
);
