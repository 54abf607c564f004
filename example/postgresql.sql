-- PostgreSQL
CREATE TABLE IF NOT EXISTS shop.item (id serial PRIMARY KEY, label text NOT NULL, UNIQUE (label));
ALTER TABLE shop.item ADD COLUMN IF NOT EXISTS price numeric(8,2) DEFAULT 0;
ALTER TABLE shop.item ALTER COLUMN label TYPE varchar(80);
DROP VIEW IF EXISTS shop.v1, shop.v2;
