ALTER TABLE auth_issuer ADD COLUMN note varchar(64);
CREATE INDEX idx_auth_issuer_account ON auth_issuer(account);
