-- The attribute table that JDBCFilter reads: each entity's category and arkId, and the
-- access groups of a category (the filter's accessGroupQuery).
CREATE TABLE attribute (
    entityid       VARCHAR(64)  NOT NULL,
    attributename  VARCHAR(64)  NOT NULL,
    attributevalue VARCHAR(255)
);
