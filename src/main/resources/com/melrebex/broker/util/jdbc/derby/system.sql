# System queries of DerbyUtil (embedded Derby). ${TABLE_NAME} is the table name, as Derby stores it.
table.count=SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLETYPE = 'T' AND TABLENAME = '${TABLE_NAME}'
table.list=SELECT TABLENAME AS TABLE_NAME FROM SYS.SYSTABLES WHERE TABLETYPE = 'T' AND TABLENAME LIKE '${TABLE_NAME}'
record.count=SELECT COUNT(*) FROM ${TABLE_NAME}
drop.table=DROP TABLE ${TABLE_NAME}
create.dual.table=CREATE TABLE DUAL (DUMMY VARCHAR(1))
create.dual.record=INSERT INTO DUAL VALUES ('X')
