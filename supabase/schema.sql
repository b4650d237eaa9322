-- Money manager backend schema (PostgreSQL 15).
--
-- The app's own tables, per-user row scoping on auth.uid(), and the RPC functions that
-- data/remote/Repository.kt calls. Every table row belongs to one user (user_id, filled from
-- auth.uid() when the client leaves it out) and row-level security lets a user reach only their
-- own rows. The RPC functions run as the caller (SECURITY INVOKER), so the same policies apply
-- inside them; each one does its writes in the caller's single transaction.
--
-- auth.uid() reads the request setting request.jwt.claim.sub, which the backend sets per request
-- (set local role authenticated; select set_config('request.jwt.claim.sub', <user id>, true)).

-- ---------------------------------------------------------------------------------------------
-- auth: users, their sign-in identities, and the caller's id
-- ---------------------------------------------------------------------------------------------

set client_min_messages = warning;

create schema if not exists auth;

create table if not exists auth.users (
    id                 uuid primary key default gen_random_uuid(),
    email              text unique,
    encrypted_password text,
    raw_user_meta_data jsonb not null default '{}',
    raw_app_meta_data  jsonb not null default '{}',
    created_at         timestamptz default now()
);

create table if not exists auth.identities (
    id            uuid primary key default gen_random_uuid(),
    user_id       uuid references auth.users on delete cascade,
    provider      text,
    provider_id   text,
    identity_data jsonb default '{}',
    created_at    timestamptz default now(),
    unique (provider, provider_id)
);

create or replace function auth.uid() returns uuid
    language sql stable
as $$
    select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid
$$;

do $$
begin
    if not exists (select 1 from pg_roles where rolname = 'authenticated') then
        create role authenticated nologin;
    end if;
end
$$;

-- ---------------------------------------------------------------------------------------------
-- Tables
-- ---------------------------------------------------------------------------------------------

-- type: "expense" or "income" (rows the RPCs create for loan entries use "loan").
create table if not exists public.categories (
    id         uuid primary key default gen_random_uuid(),
    user_id    uuid not null default auth.uid() references auth.users on delete cascade,
    name       text not null,
    type       text not null,
    color      text,
    created_at timestamptz not null default now()
);

-- type: expense | income | loan_in | loan_out.
-- source_type / source_id name what generated the row: reversal (an adjusted transaction),
-- recurring_expense, wishlist_item, loan, loan_purchase, loan_payment (the loan), savings_entry.
create table if not exists public.transactions (
    id          uuid primary key default gen_random_uuid(),
    user_id     uuid not null default auth.uid() references auth.users on delete cascade,
    category_id uuid not null references public.categories,
    type        text not null,
    amount      numeric not null,
    currency    text not null default 'BDT',
    note        text,
    proof_path  text,
    date        date not null default current_date,
    source_type text,
    source_id   uuid,
    created_at  timestamptz not null default now()
);

-- One budget per category and month (start_date is the month's first day).
create table if not exists public.budgets (
    id             uuid primary key default gen_random_uuid(),
    user_id        uuid not null default auth.uid() references auth.users on delete cascade,
    category_id    uuid not null references public.categories,
    target_amount  numeric not null,
    currency       text not null default 'BDT',
    period         text not null default 'monthly',
    start_date     date not null,
    end_date       date not null,
    repeat_monthly boolean not null default true,
    created_at     timestamptz not null default now(),
    constraint budgets_user_category_month_key unique (user_id, category_id, start_date)
);

-- billing_cycle: monthly | quarterly | semi_annually | yearly, anything else repeats every
-- custom_interval_months (default 1).
create table if not exists public.recurring_expenses (
    id                     uuid primary key default gen_random_uuid(),
    user_id                uuid not null default auth.uid() references auth.users on delete cascade,
    category_id            uuid references public.categories,
    title                  text not null,
    amount                 numeric not null,
    currency               text not null default 'BDT',
    billing_cycle          text not null default 'monthly',
    custom_interval_months integer,
    next_due_date          date not null,
    notify_email           boolean not null default true,
    notify_push            boolean not null default true,
    status                 text not null default 'active',
    created_at             timestamptz not null default now()
);

-- type: given (lent) | taken (borrowed); funding: cash | purchase | opening;
-- status: active | settled.
create table if not exists public.loans (
    id               uuid primary key default gen_random_uuid(),
    user_id          uuid not null default auth.uid() references auth.users on delete cascade,
    person_name      text not null,
    person_email     text,
    type             text not null,
    total_amount     numeric not null,
    remaining_amount numeric not null,
    currency         text not null default 'BDT',
    scheduled_date   date not null,
    notify_me        boolean not null default true,
    status           text not null default 'active',
    proof_path       text,
    funding          text not null default 'cash',
    created_at       timestamptz not null default now()
);

create table if not exists public.loan_payments (
    id         uuid primary key default gen_random_uuid(),
    user_id    uuid not null default auth.uid() references auth.users on delete cascade,
    loan_id    uuid not null references public.loans on delete cascade,
    amount     numeric not null,
    paid_at    timestamptz default now(),
    proof_path text,
    created_at timestamptz not null default now()
);

create table if not exists public.loan_reminders_log (
    id           uuid primary key default gen_random_uuid(),
    user_id      uuid not null default auth.uid() references auth.users on delete cascade,
    loan_id      uuid not null references public.loans on delete cascade,
    person_email text not null,
    created_at   timestamptz not null default now()
);

-- status: saved | purchased | cancelled; priority: low | medium | high.
create table if not exists public.wishlist_items (
    id             uuid primary key default gen_random_uuid(),
    user_id        uuid not null default auth.uid() references auth.users on delete cascade,
    category_id    uuid references public.categories,
    title          text not null,
    estimated_cost numeric not null,
    currency       text not null default 'BDT',
    target_date    date,
    url_link       text,
    image_path     text,
    status         text not null default 'saved',
    priority       text not null default 'medium',
    created_at     timestamptz not null default now()
);

create table if not exists public.savings_accounts (
    id         uuid primary key default gen_random_uuid(),
    user_id    uuid not null default auth.uid() references auth.users on delete cascade,
    name       text not null,
    currency   text not null default 'BDT',
    created_at timestamptz not null default now()
);

-- type: monthly | one_time; status: active | completed.
create table if not exists public.savings_plans (
    id                 uuid primary key default gen_random_uuid(),
    user_id            uuid not null default auth.uid() references auth.users on delete cascade,
    savings_account_id uuid not null references public.savings_accounts on delete cascade,
    type               text not null,
    amount             numeric not null,
    next_due_date      date,
    status             text not null default 'active',
    notes              text,
    created_at         timestamptz not null default now()
);

-- Deleting a plan removes its entries; the transactions they recorded stay.
create table if not exists public.savings_entries (
    id              uuid primary key default gen_random_uuid(),
    user_id         uuid not null default auth.uid() references auth.users on delete cascade,
    savings_plan_id uuid not null references public.savings_plans on delete cascade,
    transaction_id  uuid references public.transactions on delete set null,
    amount          numeric not null,
    date            date not null default current_date,
    proof_path      text,
    created_at      timestamptz not null default now()
);

-- Upserted on fcm_token: re-registering a device token rewrites its row.
create table if not exists public.user_push_tokens (
    id          uuid primary key default gen_random_uuid(),
    user_id     uuid not null default auth.uid() references auth.users on delete cascade,
    fcm_token   text not null,
    device_name text,
    created_at  timestamptz not null default now(),
    updated_at  timestamptz not null default now(),
    constraint user_push_tokens_fcm_token_key unique (fcm_token)
);

-- ---------------------------------------------------------------------------------------------
-- Row scoping: each user reaches only their own rows
-- ---------------------------------------------------------------------------------------------

do $$
declare
    t text;
begin
    foreach t in array array['categories', 'transactions', 'budgets', 'recurring_expenses', 'loans',
                             'loan_payments', 'loan_reminders_log', 'wishlist_items',
                             'savings_accounts', 'savings_plans', 'savings_entries',
                             'user_push_tokens']
    loop
        execute format('alter table public.%I enable row level security', t);
        execute format('drop policy if exists own_rows on public.%I', t);
        execute format('create policy own_rows on public.%I for all to authenticated '
                       'using (user_id = auth.uid()) with check (user_id = auth.uid())', t);
    end loop;
end
$$;

-- One device token belongs to one account: the signed-in user's insert of a token takes over the
-- row that another account holds, so re-registering a token overwrites its row. Runs as the owner
-- (the only place that reaches another user's row); the insert's own check still binds it to auth.uid().
create or replace function public.take_over_push_token() returns trigger
    language plpgsql security definer set search_path = public
as $$
begin
    delete from public.user_push_tokens where fcm_token = new.fcm_token and user_id <> new.user_id;
    return new;
end
$$;

drop trigger if exists take_over_push_token on public.user_push_tokens;
create trigger take_over_push_token before insert on public.user_push_tokens
    for each row execute function public.take_over_push_token();

-- ---------------------------------------------------------------------------------------------
-- Helpers for the RPC functions
-- ---------------------------------------------------------------------------------------------

-- The caller's id; refuses a call without a signed-in user.
create or replace function public.require_uid() returns uuid
    language plpgsql stable
as $$
declare
    v_uid uuid := auth.uid();
begin
    if v_uid is null then
        raise exception 'Unauthorized: user must be authenticated';
    end if;
    return v_uid;
end
$$;

-- The caller's category with this name and type, created when missing.
create or replace function public.ensure_category(p_name text, p_type text) returns uuid
    language plpgsql
as $$
declare
    v_uid uuid := public.require_uid();
    v_id  uuid;
begin
    select id into v_id from public.categories
     where user_id = v_uid and name = p_name and type = p_type
     order by created_at
     limit 1;
    if v_id is null then
        insert into public.categories (user_id, name, type)
        values (v_uid, p_name, p_type)
        returning id into v_id;
    end if;
    return v_id;
end
$$;

-- A recurring expense row as the client reads it, with its category embedded.
create or replace function public.recurring_expense_json(p_id uuid) returns jsonb
    language sql stable
as $$
    select to_jsonb(r) || jsonb_build_object(
               'categories',
               (select jsonb_build_object('id', c.id, 'name', c.name)
                  from public.categories c where c.id = r.category_id))
      from public.recurring_expenses r
     where r.id = p_id
$$;

-- ---------------------------------------------------------------------------------------------
-- Budgets
-- ---------------------------------------------------------------------------------------------

-- Copies each category's latest budget before p_month into p_month's month when it repeats
-- monthly and that month has no budget for the category yet. Returns how many were created.
create or replace function public.roll_forward_budgets(p_month date) returns integer
    language plpgsql
as $$
declare
    v_uid   uuid := public.require_uid();
    v_start date := date_trunc('month', p_month)::date;
    v_end   date := (date_trunc('month', p_month) + interval '1 month - 1 day')::date;
    v_count integer;
begin
    insert into public.budgets
        (user_id, category_id, target_amount, currency, period, start_date, end_date, repeat_monthly)
    select v_uid, b.category_id, b.target_amount, b.currency, b.period, v_start, v_end, true
      from (select distinct on (category_id) *
              from public.budgets
             where user_id = v_uid and start_date < v_start
             order by category_id, start_date desc) b
     where b.repeat_monthly
    on conflict on constraint budgets_user_category_month_key do nothing;
    get diagnostics v_count = row_count;
    return v_count;
end
$$;

-- Edits a budget: target, category, month (p_month's month) and repeat flag. With
-- p_apply_to_future, the budgets of the same category in later months take the new target,
-- category and repeat flag too. Returns the edited budget row.
create or replace function public.update_budget_atomic(
    p_budget_id uuid,
    p_target_amount numeric,
    p_category_id uuid,
    p_month date,
    p_repeat_monthly boolean,
    p_apply_to_future boolean
) returns jsonb
    language plpgsql
as $$
declare
    v_uid    uuid := public.require_uid();
    v_budget public.budgets;
    v_start  date := date_trunc('month', p_month)::date;
    v_end    date := (date_trunc('month', p_month) + interval '1 month - 1 day')::date;
begin
    if p_target_amount is null or p_target_amount <= 0 then
        raise exception 'Invalid amount: must be greater than zero';
    end if;
    select * into v_budget from public.budgets
     where id = p_budget_id and user_id = v_uid
     for update;
    if not found then
        raise exception 'Budget not found';
    end if;
    if not exists (select 1 from public.categories where id = p_category_id and user_id = v_uid) then
        raise exception 'Category not found';
    end if;
    if exists (select 1 from public.budgets
                where user_id = v_uid and category_id = p_category_id
                  and start_date = v_start and id <> p_budget_id) then
        raise exception 'A budget for that category already exists in that month';
    end if;

    begin
        if p_apply_to_future then
            update public.budgets
               set target_amount = p_target_amount,
                   category_id = p_category_id,
                   repeat_monthly = p_repeat_monthly
             where user_id = v_uid
               and category_id = v_budget.category_id
               and start_date > v_start
               and id <> p_budget_id;
        end if;
        update public.budgets
           set target_amount = p_target_amount,
               category_id = p_category_id,
               start_date = v_start,
               end_date = v_end,
               repeat_monthly = p_repeat_monthly
         where id = p_budget_id
        returning * into v_budget;
    exception when unique_violation then
        raise exception 'A budget for that category already exists in that month';
    end;
    return to_jsonb(v_budget);
end
$$;

-- Deletes a budget; earlier months of the same category stop repeating, so the roll-forward
-- does not bring it back.
create or replace function public.delete_budget_atomic(p_budget_id uuid) returns void
    language plpgsql
as $$
declare
    v_uid    uuid := public.require_uid();
    v_budget public.budgets;
begin
    select * into v_budget from public.budgets
     where id = p_budget_id and user_id = v_uid
     for update;
    if not found then
        raise exception 'Budget not found';
    end if;
    update public.budgets
       set repeat_monthly = false
     where user_id = v_uid
       and category_id = v_budget.category_id
       and start_date < v_budget.start_date
       and repeat_monthly;
    delete from public.budgets where id = p_budget_id;
end
$$;

-- ---------------------------------------------------------------------------------------------
-- Recurring expenses
-- ---------------------------------------------------------------------------------------------

-- The due date one billing cycle after p_date; month ends clamp (Jan 31 + 1 month = Feb 28/29).
create or replace function public.advance_due_date(p_date date, p_cycle text, p_custom_months integer)
    returns date
    language sql immutable
as $$
    select (p_date + make_interval(months => case p_cycle
                                                 when 'monthly' then 1
                                                 when 'quarterly' then 3
                                                 when 'semi_annually' then 6
                                                 when 'yearly' then 12
                                                 else coalesce(p_custom_months, 1)
                                             end))::date
$$;

-- Records a payment of p_amount on p_date as an expense and moves the due date forward by one
-- billing cycle. Returns { recurring_expense, transaction_id }.
create or replace function public.approve_recurring_expense_atomic(
    p_recurring_expense_id uuid,
    p_amount numeric,
    p_date date
) returns jsonb
    language plpgsql
as $$
declare
    v_uid      uuid := public.require_uid();
    v_item     public.recurring_expenses;
    v_category uuid;
    v_tx_id    uuid;
begin
    if p_amount is null or p_amount <= 0 then
        raise exception 'Invalid amount: must be greater than zero';
    end if;
    select * into v_item from public.recurring_expenses
     where id = p_recurring_expense_id and user_id = v_uid
     for update;
    if not found then
        raise exception 'Recurring expense not found';
    end if;
    v_category := coalesce(v_item.category_id, public.ensure_category('Bills', 'expense'));

    insert into public.transactions
        (user_id, category_id, type, amount, currency, note, date, source_type, source_id)
    values (v_uid, v_category, 'expense', p_amount, v_item.currency, v_item.title,
            coalesce(p_date, current_date), 'recurring_expense', v_item.id)
    returning id into v_tx_id;

    update public.recurring_expenses
       set next_due_date = public.advance_due_date(next_due_date, billing_cycle, custom_interval_months)
     where id = v_item.id;

    return jsonb_build_object(
        'recurring_expense', public.recurring_expense_json(v_item.id),
        'transaction_id', v_tx_id);
end
$$;

-- Skips one cycle: no transaction, the due date moves forward by one billing cycle.
-- Returns { recurring_expense }.
create or replace function public.skip_recurring_expense_atomic(p_recurring_expense_id uuid)
    returns jsonb
    language plpgsql
as $$
declare
    v_uid uuid := public.require_uid();
begin
    update public.recurring_expenses
       set next_due_date = public.advance_due_date(next_due_date, billing_cycle, custom_interval_months)
     where id = p_recurring_expense_id and user_id = v_uid;
    if not found then
        raise exception 'Recurring expense not found';
    end if;
    return jsonb_build_object('recurring_expense', public.recurring_expense_json(p_recurring_expense_id));
end
$$;

-- ---------------------------------------------------------------------------------------------
-- Loans
-- ---------------------------------------------------------------------------------------------

-- Writes a loan and the money its funding moves, on p_date:
--   cash     given: the lent money goes out (loan_out); taken: the borrowed money comes in (loan_in).
--            Neither counts as an expense or income.
--   purchase (taken only): the borrowed money comes in (loan_in) and the purchase goes out as an
--            expense in p_purchase_category_id, so the balance doesn't change; you just owe it.
--   opening  nothing moves: the loan only tracks what was owed before tracking began.
-- A call with the id of an existing loan of the caller returns that loan unchanged (a replay).
-- Returns { loan }.
create or replace function public.create_loan_atomic(
    p_id uuid,
    p_type text,
    p_person_name text,
    p_amount numeric,
    p_scheduled_date date,
    p_funding text,
    p_purchase_category_id uuid default null,
    p_date date default null,
    p_proof_path text default null
) returns jsonb
    language plpgsql
as $$
declare
    v_uid      uuid := public.require_uid();
    v_loan     public.loans;
    v_funding  text := coalesce(nullif(p_funding, ''), 'cash');
    v_date     date := coalesce(p_date, current_date);
    v_person   text := btrim(coalesce(p_person_name, ''));
    v_cat_type text;
    v_loan_cat uuid;
begin
    if p_amount is null or p_amount <= 0 then
        raise exception 'Invalid amount: must be greater than zero';
    end if;
    if v_person = '' then
        raise exception 'Person name is required';
    end if;
    if p_type is null or p_type not in ('given', 'taken') then
        raise exception 'Invalid loan type: %', p_type;
    end if;
    if v_funding not in ('cash', 'purchase', 'opening') then
        raise exception 'Invalid funding: %', v_funding;
    end if;
    if v_funding = 'purchase' then
        if p_type <> 'taken' then
            raise exception 'Only a loan you took can fund a purchase';
        end if;
        if p_purchase_category_id is null then
            raise exception 'Pick an expense category for the purchase';
        end if;
        select type into v_cat_type from public.categories
         where id = p_purchase_category_id and user_id = v_uid;
        if not found then
            raise exception 'Category not found';
        end if;
        if v_cat_type <> 'expense' then
            raise exception 'Pick an expense category for the purchase';
        end if;
    end if;

    select * into v_loan from public.loans where id = p_id and user_id = v_uid;
    if found then
        return jsonb_build_object('loan', to_jsonb(v_loan));
    end if;

    insert into public.loans
        (id, user_id, person_name, type, total_amount, remaining_amount, scheduled_date,
         proof_path, funding)
    values (coalesce(p_id, gen_random_uuid()), v_uid, v_person, p_type, p_amount, p_amount,
            coalesce(p_scheduled_date, v_date), p_proof_path, v_funding)
    returning * into v_loan;

    if v_funding in ('cash', 'purchase') then
        v_loan_cat := public.ensure_category('Loans', 'loan');
        insert into public.transactions
            (user_id, category_id, type, amount, currency, note, proof_path, date, source_type, source_id)
        values (v_uid, v_loan_cat,
                case when p_type = 'given' then 'loan_out' else 'loan_in' end,
                p_amount, v_loan.currency,
                case when p_type = 'given' then 'Loan to ' else 'Loan from ' end || v_person,
                p_proof_path, v_date, 'loan', v_loan.id);
    end if;
    if v_funding = 'purchase' then
        insert into public.transactions
            (user_id, category_id, type, amount, currency, note, proof_path, date, source_type, source_id)
        values (v_uid, p_purchase_category_id, 'expense', p_amount, v_loan.currency,
                'Bought on credit from ' || v_person, p_proof_path, v_date, 'loan_purchase', v_loan.id);
    end if;

    return jsonb_build_object('loan', to_jsonb(v_loan));
end
$$;

-- Records a repayment: a loan_payments row, the money it moves (a lent loan paid back comes in,
-- a borrowed one paid off goes out), and the remaining amount lowered, never below 0; at 0 the
-- loan is settled. Returns { loan, payment_id, transaction_id }.
create or replace function public.record_loan_payment_atomic(
    p_loan_id uuid,
    p_amount numeric,
    p_date date default null,
    p_proof_path text default null
) returns jsonb
    language plpgsql
as $$
declare
    v_uid        uuid := public.require_uid();
    v_loan       public.loans;
    v_date       date := coalesce(p_date, current_date);
    v_payment_id uuid;
    v_tx_id      uuid;
begin
    if p_amount is null or p_amount <= 0 then
        raise exception 'Invalid amount: must be greater than zero';
    end if;
    select * into v_loan from public.loans
     where id = p_loan_id and user_id = v_uid
     for update;
    if not found then
        raise exception 'Loan not found';
    end if;

    insert into public.loan_payments (user_id, loan_id, amount, paid_at, proof_path)
    values (v_uid, v_loan.id, p_amount, v_date::timestamptz, p_proof_path)
    returning id into v_payment_id;

    insert into public.transactions
        (user_id, category_id, type, amount, currency, note, proof_path, date, source_type, source_id)
    values (v_uid, public.ensure_category('Loans', 'loan'),
            case when v_loan.type = 'given' then 'loan_in' else 'loan_out' end,
            p_amount, v_loan.currency,
            case when v_loan.type = 'given' then 'Repayment from ' else 'Repayment to ' end
                || v_loan.person_name,
            p_proof_path, v_date, 'loan_payment', v_loan.id)
    returning id into v_tx_id;

    update public.loans
       set remaining_amount = greatest(remaining_amount - p_amount, 0),
           status = case when remaining_amount - p_amount <= 0 then 'settled' else status end
     where id = v_loan.id
    returning * into v_loan;

    return jsonb_build_object(
        'loan', to_jsonb(v_loan),
        'payment_id', v_payment_id,
        'transaction_id', v_tx_id);
end
$$;

-- ---------------------------------------------------------------------------------------------
-- Savings
-- ---------------------------------------------------------------------------------------------

-- Logs a contribution: the savings entry, its expense transaction (category "Savings", in the
-- account's currency), and the plan advanced: a monthly plan's due date moves one month on, a
-- one-time plan is completed. Returns { savings_entry_id, transaction_id, plan }.
create or replace function public.record_savings_entry_atomic(
    p_plan_id uuid,
    p_amount numeric,
    p_date date default null,
    p_proof_path text default null
) returns jsonb
    language plpgsql
as $$
declare
    v_uid      uuid := public.require_uid();
    v_plan     public.savings_plans;
    v_account  public.savings_accounts;
    v_date     date := coalesce(p_date, current_date);
    v_entry_id uuid := gen_random_uuid();
    v_tx_id    uuid;
begin
    if p_amount is null or p_amount <= 0 then
        raise exception 'Invalid amount: must be greater than zero';
    end if;
    select * into v_plan from public.savings_plans
     where id = p_plan_id and user_id = v_uid
     for update;
    if not found then
        raise exception 'Savings plan not found';
    end if;
    select * into v_account from public.savings_accounts where id = v_plan.savings_account_id;

    insert into public.transactions
        (user_id, category_id, type, amount, currency, note, proof_path, date, source_type, source_id)
    values (v_uid, public.ensure_category('Savings', 'expense'), 'expense', p_amount,
            coalesce(v_account.currency, 'BDT'), coalesce(v_plan.notes, v_account.name),
            p_proof_path, v_date, 'savings_entry', v_entry_id)
    returning id into v_tx_id;

    insert into public.savings_entries
        (id, user_id, savings_plan_id, transaction_id, amount, date, proof_path)
    values (v_entry_id, v_uid, v_plan.id, v_tx_id, p_amount, v_date, p_proof_path);

    if v_plan.type = 'one_time' then
        update public.savings_plans
           set status = 'completed', next_due_date = null
         where id = v_plan.id
        returning * into v_plan;
    elsif v_plan.type = 'monthly' and v_plan.next_due_date is not null then
        update public.savings_plans
           set next_due_date = (next_due_date + interval '1 month')::date
         where id = v_plan.id
        returning * into v_plan;
    end if;

    return jsonb_build_object(
        'savings_entry_id', v_entry_id,
        'transaction_id', v_tx_id,
        'plan', to_jsonb(v_plan));
end
$$;

-- ---------------------------------------------------------------------------------------------
-- Grants for the signed-in caller
-- ---------------------------------------------------------------------------------------------

grant usage on schema public, auth to authenticated;
grant all on all tables in schema public to authenticated;
grant all on all sequences in schema public to authenticated;
grant execute on all functions in schema public to authenticated;
grant execute on function auth.uid() to authenticated;
