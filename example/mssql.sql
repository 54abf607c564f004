-- SQL Server
CREATE TABLE dbo.orders (
    id int IDENTITY(1,1) NOT NULL,
    amount decimal(10,2) DEFAULT ((0)),
    CONSTRAINT pk_orders PRIMARY KEY CLUSTERED (id)
);
ALTER TABLE dbo.orders ALTER COLUMN amount decimal(12,2) NOT NULL;
EXEC sp_rename 'dbo.orders.amount', 'total', 'COLUMN';
DROP TABLE dbo.orders;
